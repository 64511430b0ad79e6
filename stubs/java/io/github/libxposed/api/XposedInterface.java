/*
 * Stand-in for the LSPosed framework's libxposed API (not served by any registry): the framework
 * interface a module calls, with only the members Encore uses. A host (stubs/host) implements it.
 */
package io.github.libxposed.api;

import android.content.SharedPreferences;

import java.lang.reflect.Executable;
import java.util.List;

public interface XposedInterface {
    /** What happens when a hooker throws: PROTECTIVE logs it and runs the original instead. */
    enum ExceptionMode { PROTECTIVE }

    /** One call of a hooked executable, passed through the hookers in turn. */
    interface Chain {
        Object proceed() throws Throwable;

        Object proceed(Object[] args) throws Throwable;

        Object getArg(int index);

        List<Object> getArgs();

        Object getThisObject();
    }

    @FunctionalInterface
    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    interface HookHandle {
        void unhook();
    }

    interface HookBuilder {
        HookBuilder setExceptionMode(ExceptionMode mode);

        HookHandle intercept(Hooker hooker);
    }

    HookBuilder hook(Executable executable);

    boolean deoptimize(Executable executable);

    void log(int priority, String tag, String message);

    void log(int priority, String tag, String message, Throwable throwable);

    SharedPreferences getRemotePreferences(String group);
}
