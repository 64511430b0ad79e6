/*
 * Empty final class that declares no members and holds no state.
 */
package io.github.melvibex.encore;

public final class EncoreModuleSupport {}
