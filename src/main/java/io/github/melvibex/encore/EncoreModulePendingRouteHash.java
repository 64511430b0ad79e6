/*
 * Folds twelve mixed-type values into one int in argument order, so equal values in the same order
 * always give the same result.
 */
package io.github.melvibex.encore;

// Hash of twelve components, combined with the usual 31 multiplier.
public final class EncoreModulePendingRouteHash {
    public static int hash(boolean retry, int group, long startedAt, Object le, Object a2dp,
                           Object classic, Object lead, Object audio, Object context,
                           Object extension, Object wiredOutput, Object startupFallbackSuppressed) {
        // Primitives hash by value: true gives 1231, false 1237, and a long folds its high and low
        // halves together; e.g. retry true, group 2 gives 1231*31+2 = 38163 before the next step.
        // Null objects add 0.
        return (((((((((((Boolean.hashCode(retry) * 31 + group) * 31
                + Long.hashCode(startedAt)) * 31
                + java.util.Objects.hashCode(le)) * 31
                + java.util.Objects.hashCode(a2dp)) * 31
                + java.util.Objects.hashCode(classic)) * 31
                + java.util.Objects.hashCode(lead)) * 31
                + java.util.Objects.hashCode(audio)) * 31
                + java.util.Objects.hashCode(context)) * 31
                + java.util.Objects.hashCode(extension)) * 31
                + java.util.Objects.hashCode(wiredOutput)) * 31
                + java.util.Objects.hashCode(startupFallbackSuppressed));
    }
}
