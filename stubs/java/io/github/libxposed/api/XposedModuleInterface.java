/*
 * Stand-in for the LSPosed framework's libxposed API (not served by any registry): the callbacks
 * the framework makes into a module, and the parameters it passes.
 */
package io.github.libxposed.api;

public interface XposedModuleInterface {
    interface ModuleLoadedParam {
        String getProcessName();
    }

    interface PackageLoadedParam {
        String getPackageName();

        boolean isFirstPackage();
    }

    interface PackageReadyParam extends PackageLoadedParam {
        ClassLoader getClassLoader();
    }

    default void onModuleLoaded(ModuleLoadedParam param) {}

    default void onPackageLoaded(PackageLoadedParam param) {}

    default void onPackageReady(PackageReadyParam param) {}
}
