/*
 * Folds four values into one int, multiplying the running total by 31 before adding each next
 * hash, so argument order matters; a null adds 0 and overflow wraps.
 */
package io.github.melvibex.encore;

// Hash of four components, combined with the usual 31 multiplier.
public final class EncoreModuleDeferredA2dpHash {
    public static int hash(Object adm, Object handler, Object a2dp, Object device) {
        return (((java.util.Objects.hashCode(adm) * 31
                + java.util.Objects.hashCode(handler)) * 31
                + java.util.Objects.hashCode(a2dp)) * 31
                + java.util.Objects.hashCode(device));
    }
}
