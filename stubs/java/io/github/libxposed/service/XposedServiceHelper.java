/*
 * Stand-in for the LSPosed framework's libxposed service (not served by any registry). The
 * framework here is a directory named by the system property encore.xposed.dir or the
 * environment variable ENCORE_XPOSED_DIR; without one no framework runs and nothing binds.
 */
package io.github.libxposed.service;

import java.io.File;

public final class XposedServiceHelper {
    public interface OnServiceListener {
        void onServiceBind(XposedService service);

        void onServiceDied(XposedService service);
    }

    private XposedServiceHelper() {}

    public static void registerListener(OnServiceListener listener) {
        String dir = System.getProperty("encore.xposed.dir", System.getenv("ENCORE_XPOSED_DIR"));
        if (dir != null && !dir.isEmpty()) {
            listener.onServiceBind(new XposedService(new File(dir)));
        }
    }
}
