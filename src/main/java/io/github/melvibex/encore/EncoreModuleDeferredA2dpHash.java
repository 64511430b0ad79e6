/*
 * Folds four values into one int, multiplying the running total by 31 before adding each next
 * hash, so argument order matters; a null adds 0 and overflow wraps.
 */
package io.github.melvibex.encore;

// Hash of four components, combined with the usual 31 multiplier.
public final class EncoreModuleDeferredA2dpHash {
    public static int hash(Object brand, Object model, Object bondState, Object major) {
        return (((java.util.Objects.hashCode(brand) * 31
                + java.util.Objects.hashCode(model)) * 31
                + java.util.Objects.hashCode(bondState)) * 31
                + java.util.Objects.hashCode(major));
    }
}
