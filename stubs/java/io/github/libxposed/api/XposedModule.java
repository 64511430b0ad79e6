/*
 * Stand-in for the LSPosed framework's libxposed API (not served by any registry): the base class
 * of a module. The framework creates the module with its no-arg constructor, attaches itself, and
 * every framework call is passed on to it.
 */
package io.github.libxposed.api;

import android.content.SharedPreferences;

import java.lang.reflect.Executable;

public abstract class XposedModule implements XposedInterface, XposedModuleInterface {
    private XposedInterface base;

    /** Called once by the framework before any callback. */
    public final void attachFramework(XposedInterface framework) {
        base = framework;
    }

    @Override public final HookBuilder hook(Executable executable) {
        return base.hook(executable);
    }

    @Override public final boolean deoptimize(Executable executable) {
        return base.deoptimize(executable);
    }

    @Override public final void log(int priority, String tag, String message) {
        base.log(priority, tag, message);
    }

    @Override public final void log(int priority, String tag, String message, Throwable throwable) {
        base.log(priority, tag, message, throwable);
    }

    @Override public final SharedPreferences getRemotePreferences(String group) {
        return base.getRemotePreferences(group);
    }
}
