/*
 * Registers for libxposed service callbacks when the app starts, keeps the currently bound
 * service, and runs one observer after each change; every update is applied on the main thread.
 */
package io.github.melvibex.encore;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import io.github.libxposed.service.XposedService;
import io.github.libxposed.service.XposedServiceHelper;

/** Holds the libxposed service connection and notifies an observer on the main thread when it changes. */
public final class RouteApplication extends Application implements XposedServiceHelper.OnServiceListener {
    private final Handler main = new Handler(Looper.getMainLooper());
    private XposedService service;
    private Runnable observer;

    @Override public void onCreate() {
        super.onCreate();
        XposedServiceHelper.registerListener(this);
    }

    XposedService service() { return service; }
    /**
     * There is a single observer slot, so each call replaces the earlier observer.
     */
    void observe(Runnable observer) { this.observer = observer; }

    @Override public void onServiceBind(XposedService service) {
        // Posting to the main looper means the field is only written, and the observer only run,
        // on that thread.
        main.post(() -> {
            this.service = service;
            if (observer != null) observer.run();
        });
    }

    @Override public void onServiceDied(XposedService service) {
        main.post(() -> {
            // Clears only when the dying service is the one stored, so a late death of an older
            // binding cannot wipe a newer one.
            if (this.service == service) {
                this.service = null;
                if (observer != null) observer.run();
            }
        });
    }
}
