/*
 * Folds three values into one int, multiplying by 31 before each next hash; e.g. null, null and a
 * value hashing to 5 give 5.
 */
package io.github.melvibex.encore;

// Hash of three components, combined with the usual 31 multiplier.
public final class ManagerActivityActionButtonHash {
    public static int hash(Object action, Object label, Object primary) {
        return (java.util.Objects.hashCode(action) * 31
                + java.util.Objects.hashCode(label)) * 31
                + java.util.Objects.hashCode(primary);
    }
}
