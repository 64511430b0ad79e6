/*
 * Combines a flags int with one object's hash; e.g. flags 2 and null give 62.
 */
package io.github.melvibex.encore;

// Hash of an int and an object component, combined with the usual 31 multiplier.
public final class ManagerActivityLsposedStatusHash {
    public static int hash(int flags, Object apiVersion) {
        return flags * 31 + java.util.Objects.hashCode(apiVersion);
    }
}
