package io.github.melvibex.encore;

import lsposed.LsposedHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the module in the stand-in LSPosed host (stubs/host), runs the Bluetooth events of the
 * file named by -Devents, one a line, from no module settings but those it sets, and prints what
 * the module reports, what the stack answers each event, and the Bluetooth dump, which is also
 * left for dumpsys bluetooth_manager.
 * Run it with: mvn -q test -Dtest=ModuleStart -Devents=stubs/host/x4.events
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleStart {
    @Test public void start() throws Throwable {
        new File(System.getProperty("encore.xposed.dir"), "route.properties").delete();
        LsposedHost host = LsposedHost.start(RuntimeEnvironment.getApplication());
        String events = System.getProperty("events");
        if (events != null) {
            for (String line : Files.readAllLines(Paths.get(events))) {
                if (!line.isBlank()) System.out.println("> " + line + " -> " + host.event(line));
            }
        }
        System.out.print(host.dump());
    }
}
