package io.github.melvibex.encore;

import static org.junit.Assert.assertTrue;

import lsposed.LsposedHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class ModuleTest {
    @Test public void startInstallsTheDumpHookWhoseLinesReachTheRootShell() throws Throwable {
        Device.reset();
        LsposedHost host = LsposedHost.start(RuntimeEnvironment.getApplication());
        host.event("connect le AA:BB:CC:DD:EE:01 OPPO Enco X4");
        host.event("active le AA:BB:CC:DD:EE:01");
        String dump = host.dump();
        assertTrue(dump, dump.contains("  Encore version: 0.8.0\n"));
        assertTrue(dump, dump.contains("  Encore hooks: active=1 traces=0\n"));
        assertTrue(dump, dump.contains("I Bluetooth package ready (first=true)"));
        assertTrue(dump, dump.contains("    Active: AA:BB:CC:DD:EE:01: OPPO Enco X4\n"));
        String shell = Device.run("echo 'dumpsys bluetooth_manager; pidof com.android.bluetooth' | su");
        assertTrue(shell, shell.startsWith(dump) && shell.endsWith(ProcessHandle.current().pid() + ""));
    }
}
