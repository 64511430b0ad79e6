/*
 * Folds twelve mixed-type values into one int in argument order, so equal values in the same order
 * always give the same result.
 */
package io.github.melvibex.encore;

// Hash of twelve components, combined with the usual 31 multiplier.
public final class EncoreModulePendingRouteHash {
    public static int hash(boolean le, int major, long action, Object brand, Object model,
                           Object bondState, Object minor, Object serviceUuids, Object manufacturer,
                           Object manufacturerClass, Object game, Object appPid) {
        // Primitives hash by value: true gives 1231, false 1237, and a long folds its high and low
        // halves together; e.g. le true, major 2 gives 1231*31+2 = 38163 before the next step.
        // Null objects add 0.
        return (((((((((((Boolean.hashCode(le) * 31 + major) * 31
                + Long.hashCode(action)) * 31
                + java.util.Objects.hashCode(brand)) * 31
                + java.util.Objects.hashCode(model)) * 31
                + java.util.Objects.hashCode(bondState)) * 31
                + java.util.Objects.hashCode(minor)) * 31
                + java.util.Objects.hashCode(serviceUuids)) * 31
                + java.util.Objects.hashCode(manufacturer)) * 31
                + java.util.Objects.hashCode(manufacturerClass)) * 31
                + java.util.Objects.hashCode(game)) * 31
                + java.util.Objects.hashCode(appPid));
    }
}
