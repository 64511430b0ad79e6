/*
 * Runs the module inside LsposedHost and drives it with text events such as preference changes,
 * app installs, profile connects, active-device requests and waits. It then inspects the host's
 * Bluetooth dump or the answer to the last event. run starts the host lazily after Device.reset,
 * so each test begins with no module settings. Within a test the same host serves every run call
 * until the test sets it to null. x4 builds the common scene: one pair of earbuds connected over
 * A2DP, HFP and LE Audio, with a low latency app installed.
 */
package io.github.melvibex.encore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.oplus.bluetooth.btservice.OplusActiveDeviceManagerExtImpl;

import lsposed.LsposedHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModuleTest {
    /**
     * Classic and LE addresses of the same earbuds; they differ only in the last octet.
     */
    private static final String CLASSIC = "AA:BB:CC:DD:EE:FF";
    private static final String LE = "AA:BB:CC:DD:EE:01";
    private LsposedHost host;

    /** Starts the module with no settings, then runs the events; returns the last answer. */
    private Object run(String... events) throws Throwable {
        // JUnit creates a new instance for each test, so host starts null. A test can also set it
        // to null to restart from a fresh device.
        if (host == null) {
            Device.reset();
            host = LsposedHost.start(RuntimeEnvironment.getApplication());
        }
        Object answer = null;
        // Events run in order and only the last answer is returned; with no events the result is
        // null.
        for (String event : events) answer = host.event(event);
        return answer;
    }

    /** X4 on A2DP and HFP with its LE Audio device connected, a low latency app installed. */
    private void x4(String routeEnabled) throws Throwable {
        // The routing setting is applied before the devices connect, so the connect and active
        // events are handled under it.
        run("pref route_enabled " + routeEnabled, "app add com.example.game",
                "connect a2dp " + CLASSIC + " OPPO Enco X4", "connect hfp " + CLASSIC,
                "active a2dp " + CLASSIC, "connect le " + LE + " OPPO Enco X4");
    }

    private OplusActiveDeviceManagerExtImpl vendor() {
        // Reaches through the host's adapter to the vendor active device manager, whose native
        // channel flags the game test reads.
        return host.adapter().getActiveDeviceManager().vendor();
    }

    @Test public void startBindsEveryFeatureAndRoutesX4ToLeAudio() throws Throwable {
        x4("false");
        // Turning routing on, requesting A2DP active again and waiting lets the module move the
        // earbuds to LE Audio. The dump must then list every feature as ok.
        run("pref route_enabled true", "active a2dp " + CLASSIC, "wait 2000");
        String dump = host.dump();
        assertTrue(dump, dump.contains("  Encore features: route=ok dualMode=ok wear=ok whitelist=ok gameExit=ok"
                + " gameVnd=ok leOnly=ok connectLe=ok\n"));
        assertTrue(dump, dump.contains("  Encore request: X4 group 1 LE route request accepted=true"));
        assertTrue(dump, dump.contains("  Encore verification: X4 group 1 active in LE Audio service=true"));
        assertTrue(dump, dump.contains("  A2DP:\n    Active: null\n"));
        assertTrue(dump, dump.contains("  LE Audio:\n    Active: " + LE + ": OPPO Enco X4\n"));
        // Through the root shell, dumpsys bluetooth_manager must print this same dump, and pidof
        // must return this JVM's process id.
        String shell = Device.run("echo 'dumpsys bluetooth_manager; pidof com.android.bluetooth' | su");
        assertTrue(shell, shell.startsWith(dump) && shell.endsWith(ProcessHandle.current().pid() + ""));
    }

    @Test public void routeDisabledLeavesX4OnA2dp() throws Throwable {
        x4("false");
        // With routing off, even after 6000 ms the earbuds stay on A2DP and LE Audio stays
        // inactive.
        run("wait 6000");
        String dump = host.dump();
        assertTrue(dump, dump.contains("  A2DP:\n    Active: " + CLASSIC + ": OPPO Enco X4\n"));
        assertTrue(dump, dump.contains("  LE Audio:\n    Active: null\n"));
    }

    @Test public void deferredA2dpWaitsForLeAudioThenFallsBack() throws Throwable {
        run("pref route_enabled true", "connect a2dp " + CLASSIC + " OPPO Enco X4", "connect hfp " + CLASSIC);
        // With routing on but no LE device connected, the A2DP active request is refused and
        // deferred.
        assertEquals(false, run("active a2dp " + CLASSIC));
        // At 4000 ms A2DP is still held back. By 6000 ms the wait has ended and the module falls
        // back to accepting A2DP.
        run("wait 4000");
        assertTrue(host.dump().contains("  A2DP:\n    Active: null\n"));
        run("wait 2000");
        String dump = host.dump();
        assertTrue(dump, dump.contains("  Encore direct: A2DP fallback accepted=true\n"));
        assertTrue(dump, dump.contains("  A2DP:\n    Active: " + CLASSIC + ": OPPO Enco X4\n"));
    }

    @Test public void leAudioChosenWhileDeferredKeepsX4OffA2dp() throws Throwable {
        // The LE device connects while the A2DP request is deferred, so the module picks LE Audio
        // and a later A2DP request is still refused.
        run("pref route_enabled true", "app add com.example.game", "connect a2dp " + CLASSIC + " OPPO Enco X4",
                "connect hfp " + CLASSIC, "active a2dp " + CLASSIC, "connect le " + LE + " OPPO Enco X4", "wait 6000");
        String dump = host.dump();
        assertTrue(dump, dump.contains("  Encore connect LE: Chose LE Audio for X4 in needLeaActive\n"));
        assertTrue(dump, dump.contains("  Encore direct: LE Audio active at the end of the A2DP wait\n"));
        assertEquals(false, run("active a2dp " + CLASSIC));
    }

    @Test public void gameSceneLockKeepsInGameModeWhileX4IsOnLeAudio() throws Throwable {
        // Without a lock, game off clears in-game mode. A game scene lock keeps it set through
        // game off, and switching back to follow clears it without another game event.
        run("pref route_enabled true", "connect le " + LE + " OPPO Enco X4", "game on", "game off");
        assertTrue(host.dump().contains("IsInGame: false"));
        run("pref scene_lock game", "game off");
        assertTrue(host.dump().contains("IsInGame: true"));
        run("pref scene_lock follow");
        assertTrue(host.dump().contains("IsInGame: false"));
    }

    @Test public void leOnlyOnlyForThirdPartyPairingsWithTheSetting() throws Throwable {
        // pair answers with the a2dp and le values, and both are 100 before le_only_third_party is
        // set. After it is set, the known earbuds' LE address still gets 100 for both, while a
        // third-party device gets a2dp=0.
        assertEquals("a2dp=100 le=100", run("pair 11:22:33:44:55:66 Other Buds"));
        run("pref le_only_third_party true", "connect a2dp " + CLASSIC + " OPPO Enco X4");
        assertEquals("a2dp=100 le=100", run("pair " + LE + " OPPO Enco X4"));
        assertEquals("a2dp=0 le=100", run("pair 11:22:33:44:55:77 Other Buds 2"));
    }

    @Test public void whitelistBypassKeepsX4LeAudioOnlyWithRoutingOn() throws Throwable {
        x4("true");
        // With routing on, removing the only low latency app does not pull the earbuds off LE
        // Audio.
        run("app remove com.example.game");
        assertTrue(host.dump().contains("  LE Audio:\n    Active: " + LE));
        // Clearing host makes the next x4 reset the device and start a new host, this time with
        // routing off.
        host = null;
        x4("false");
        // With routing off, LE Audio was made active by hand, and removing the app leaves LE
        // inactive.
        run("active le " + LE, "app remove com.example.game");
        assertTrue(host.dump().contains("  LE Audio:\n    Active: null\n"));
    }

    @Test public void wearAndGameExitKeepX4OnLeAudio() throws Throwable {
        x4("true");
        // wear on answers true and keeps LE Audio. A low latency enter and exit also leave LE
        // active while routing is on, but with routing off the same pair ends on A2DP.
        assertEquals(true, run("wear on " + CLASSIC));
        run("lowlatency enter " + CLASSIC, "lowlatency exit");
        String dump = host.dump();
        assertTrue(dump, dump.contains("  Encore wear: Kept X4 on LE Audio after it was put on\n"));
        assertTrue(dump, dump.contains("  LE Audio:\n    Active: " + LE));
        run("pref route_enabled false", "lowlatency enter " + CLASSIC, "lowlatency exit");
        assertTrue(host.dump().contains("  A2DP:\n    Active: " + CLASSIC));
    }

    @Test public void reconnectRequestReportsItsStates() throws Throwable {
        // A request made with no earbuds connected reports NO_DEVICE under its value.
        run("pref reconnect_request 1");
        assertTrue(host.dump().contains("  Encore reconnect: 1 NO_DEVICE\n"));
        x4("true");
        // With the earbuds connected, request 2 starts by disconnecting and reaches DONE within
        // 1000 ms. A later, lower value of 1 is ignored, so 2 DONE remains.
        run("pref reconnect_request 2");
        assertTrue(host.dump().contains("  Encore reconnect: 2 DISCONNECTING\n"));
        run("wait 1000");
        String dump = host.dump();
        assertTrue(dump, dump.contains("  Encore reconnect: 2 DONE\n"));
        run("pref reconnect_request 1");
        assertTrue(host.dump().contains("  Encore reconnect: 2 DONE\n"));
        SharedPreferences route = host.getRemotePreferences("route");
        // Two commits go straight to the remote preferences with no event between them; after the
        // wait, the later value 4 is the one reported DONE.
        route.edit().putLong("reconnect_request", 3).commit();
        route.edit().putLong("reconnect_request", 4).commit();
        run("wait 1000");
        dump = host.dump();
        assertTrue(dump, dump.contains("  Encore reconnect: 4 DONE\n"));
    }

    @Test public void gameVndOnlyWithRoutingOn() throws Throwable {
        // game_vnd is set first and survives x4, because x4 reuses the host that is already
        // running. The vendor flags then follow the routing switch: set while it is on, cleared
        // once it is turned off.
        run("pref game_vnd true");
        x4("false");
        run("pref route_enabled true", "active a2dp " + CLASSIC, "wait 2000");
        assertTrue(vendor().nativeChannel.walt);
        assertEquals(true, vendor().nativeChannel.earbudWalt.get(CLASSIC));
        run("pref route_enabled false", "wait 100");
        assertFalse(vendor().nativeChannel.walt);
        assertEquals(false, vendor().nativeChannel.earbudWalt.get(CLASSIC));
    }
}
