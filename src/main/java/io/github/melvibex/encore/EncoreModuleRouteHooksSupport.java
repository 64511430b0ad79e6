/*
 * Empty final class with no fields, methods or constructors declared.
 */
package io.github.melvibex.encore;

public final class EncoreModuleRouteHooksSupport {}
