/*
 * Drives ManagerActivity under Robolectric against a prepared device state. Before each test the
 * device is reset and an LE streaming dump is installed. Each test then launches the activity
 * through its launcher intent, clicks views, and waits for screen text, toasts, module settings or
 * shell properties to change. Work done off the main thread is observed by polling: await sleeps
 * and idles the main looper until its condition holds or 15 seconds pass. The screen is read as
 * the joined text of visible TextViews, and module settings are read through the application's
 * service remote preferences.
 */
package io.github.melvibex.encore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class ManagerActivityTest {
    /**
     * Kept so a test can stop and destroy the activity it started and then launch a fresh one.
     */
    private ActivityController<ManagerActivity> controller;

    /**
     * The dump installed here is what the live panel shows unless a test edits it.
     */
    @Before public void device() throws IOException {
        Device.reset();
        Device.dump("le_streaming.txt");
    }

    private ManagerActivity start() {
        RouteApplication app = (RouteApplication) RuntimeEnvironment.getApplication();
        // The package's launch intent selects the manifest's launcher entry. setup then takes the
        // activity through create, start and resume and makes it visible.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(ManagerActivity.class, launch).setup();
        return controller.get();
    }

    static void await(BooleanSupplier done) {
        // The deadline is wall-clock time. The condition is checked before each sleep, so a
        // condition that already holds returns at once. The looper is idled after each sleep so
        // results posted to the main thread reach the views.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static String screen(View view) {
        StringBuilder text = new StringBuilder();
        // Text is taken only from VISIBLE views, each followed by a newline in depth-first order.
        // The walk does not enter a group that is not VISIBLE, so hidden panels add nothing.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(screen(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    static View withText(View view, String text) {
        // Matches the whole text exactly and returns the first match in depth-first order, visible
        // or not. Returns null if nothing matches.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String shown(Activity activity) {
        return screen(activity.getWindow().getDecorView());
    }

    private static void awaitText(Activity activity, String text) {
        // contains lets the text sit anywhere, inside one line or spanning several.
        await(() -> shown(activity).contains(text));
    }

    private static void awaitToast(String text) {
        // String.valueOf turns a missing toast into "null", so the comparison just stays false
        // instead of throwing.
        await(() -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    private SharedPreferences route() {
        // Reads the same remote preferences file that the switches on screen write to.
        return ((RouteApplication) RuntimeEnvironment.getApplication()).service()
                .getRemotePreferences(RouteSettings.FILE);
    }

    @Test public void mainScreenShowsTheLiveLinkAndModule() {
        ManagerActivity activity = start();
        // Waits until the panel reports the LE route from the dump, then reads everything else in
        // one snapshot.
        awaitText(activity, "On LE Audio");
        String shown = shown(activity);
        assertTrue(shown, shown.contains("Enco X4 · Playing"));
        assertTrue(shown, shown.contains("Codec: LC3"));
        assertTrue(shown, shown.contains("Sample rate: 48000 Hz"));
        assertTrue(shown, shown.contains("Retransmissions: 2"));
        assertTrue(shown, shown.contains("Left: Waiting for a link report"));
        assertTrue(shown, shown.contains("Running, framework API 100"));
        // After reset, root is granted and dual mode is on, so no prerequisite is missing and the
        // banner is gone.
        assertEquals(View.GONE, activity.findViewById(R.id.prerequisite_banner).getVisibility());
    }

    @Test public void retryKeepsTheRequestsQueuedBehindIt() {
        List<LinkMonitor.RootOutput> outputs = new ArrayList<>();
        LinkMonitor monitor = new LinkMonitor(60000, snapshot -> {});
        // The first command sleeps a second, and retry is issued while it is still running. The
        // command queued after retry must still run and deliver its own output as the second
        // result.
        monitor.collect("sleep 1", outputs::add);
        monitor.retry();
        monitor.collect("echo queued", outputs::add);
        await(() -> outputs.size() == 2);
        // The second result holds only the queued command's line, so retry neither dropped nor
        // merged the queued request.
        assertEquals(List.of("queued"), outputs.get(1).lines());
        monitor.close();
    }

    @Test public void rootDeniedTurnsTheLivePanelOff() throws IOException {
        // The denial marker makes the root shell refuse, so the panel must report that root was
        // denied.
        Device.deny();
        ManagerActivity activity = start();
        awaitText(activity, "Root access denied; the live panel is off");
        assertTrue(shown(activity).contains("Root access needed"));
    }

    @Test public void bannerFixEnablesDualModeThroughRoot() throws IOException {
        // Turning the coexistence property off before launch makes dual mode a missing
        // prerequisite, so the banner offers its action button.
        Device.run("setprop persist.sys.bt.leacoexist false");
        ManagerActivity activity = start();
        awaitText(activity, "Dual mode: Dual mode is off");
        TextView fix = activity.findViewById(R.id.fix_action);
        assertEquals("Enable dual mode", fix.getText().toString());
        fix.performClick();
        awaitToast("Dual mode enabled; restart Bluetooth");
        // The click must have set the property through the root shell; getprop reads it back here.
        assertEquals("true", Device.run("getprop persist.sys.bt.leacoexist"));
    }

    @Test public void switchesWriteTheModuleSettings() {
        ManagerActivity activity = start();
        TextView route = activity.findViewById(R.id.route_switch);
        assertTrue(route.isEnabled());
        // The click takes effect at once: the setting is written before the next line, and the
        // screen then hints that routing must be on first.
        route.performClick();
        // The default is true, so reading false proves that false was written.
        assertFalse(route().getBoolean(RouteSettings.ROUTE_ENABLED, true));
        assertTrue(shown(activity).contains("Turn on routing first"));
        activity.findViewById(R.id.le_only_switch).performClick();
        // The default is false, so reading true proves that true was written.
        assertTrue(route().getBoolean(RouteSettings.LE_ONLY_THIRD_PARTY, false));
        assertEquals("Saved; pair the earbuds again to apply", ShadowToast.getTextOfLatestToast());
    }

    @Test public void reconnectWritesARequestAndShowsTheModuleProgress() throws IOException {
        ManagerActivity activity = start();
        activity.findViewById(R.id.reconnect_x4).performClick();
        // A default of 0 means no request was written; the click must store a positive value.
        long request = route().getLong(RouteSettings.RECONNECT_REQUEST, 0);
        assertTrue(request > 0);
        assertTrue(shown(activity).contains("Requesting reconnect…"));
        // The installed dump holds a reconnect line for request 0 in IDLE. Rewriting it to this
        // request's value with CONNECTING, then refreshing, makes the panel show progress for this
        // request.
        Device.dumpLine("  Encore reconnect: 0 IDLE", "  Encore reconnect: " + request + " CONNECTING");
        withText(activity.getWindow().getDecorView(), "Refresh").performClick();
        awaitText(activity, "Connecting…");
    }

    @Test public void withoutAServiceTheSwitchesAreDisabled() {
        RouteApplication app = (RouteApplication) RuntimeEnvironment.getApplication();
        // Idling first runs the main-thread work left from application start. onServiceDied then
        // drops the service, so the activity starts without one.
        shadowOf(Looper.getMainLooper()).idle();
        app.onServiceDied(app.service());
        shadowOf(Looper.getMainLooper()).idle();
        ManagerActivity activity = start();
        assertFalse(activity.findViewById(R.id.route_switch).isEnabled());
        assertFalse(activity.findViewById(R.id.game_switch).isEnabled());
        assertTrue(shown(activity).contains("Waiting for LSPosed"));
    }

    @Test public void enhanceScreenLocksTheSceneAndSwitchesByContent() throws IOException {
        ManagerActivity activity = start();
        activity.findViewById(R.id.open_enhance).performClick();
        activity.findViewById(R.id.scene_lock_game).performClick();
        // The lock is stored as the SCENE_GAME string in the module settings.
        assertEquals(RouteSettings.SCENE_GAME, route().getString(RouteSettings.SCENE_LOCK, null));
        assertEquals("Scene lock saved", ShadowToast.getTextOfLatestToast());
        // The coexist optimisation property is unset after reset. The content switch must write
        // false through root, show it, and leave it readable with getprop.
        awaitText(activity, "Coexist property: not set");
        activity.findViewById(R.id.scene_switch_by_content).performClick();
        awaitText(activity, "Coexist property: false");
        assertEquals("false", Device.run("getprop persist.sys.bt.coexist_optimization"));
    }

    @Test public void settingsScreenKeepsChoicesAndRestartsBluetooth() {
        ManagerActivity activity = start();
        activity.findViewById(R.id.open_settings).performClick();
        ((RadioGroup) activity.findViewById(R.id.display_mode)).check(2);
        assertEquals(UiModeManager.MODE_NIGHT_YES,
                shadowOf(activity.getSystemService(UiModeManager.class)).getApplicationNightMode());
        ((RadioGroup) activity.findViewById(R.id.refresh_interval)).check(3);
        ViewGroup palettes = activity.findViewById(R.id.palette_grid);
        palettes.getChildAt(3).performClick();
        activity.findViewById(R.id.bluetooth_settings).performClick();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
        activity.findViewById(R.id.restart_scope).performClick();
        awaitToast("Bluetooth restarted");

        // Tearing the activity down and launching a new one proves the choices were stored, not
        // just held by the old views.
        controller.pause().stop().destroy();
        ManagerActivity again = start();
        again.findViewById(R.id.open_settings).performClick();
        assertEquals(2, ((RadioGroup) again.findViewById(R.id.display_mode)).getCheckedRadioButtonId());
        assertEquals(3, ((RadioGroup) again.findViewById(R.id.refresh_interval)).getCheckedRadioButtonId());
    }

    @Test public void diagnosticsScreenChecksAndExports() throws IOException {
        ManagerActivity activity = start();
        activity.findViewById(R.id.open_diagnostics).performClick();
        awaitText(activity, "Prerequisites");
        String shown = shown(activity);
        assertTrue(shown, shown.contains("[OK] Root: Granted"));
        assertTrue(shown, shown.contains("[OK] Module: Version 0.8.0"));
        for (String logged : new String[] {"Encore reconnect: 0 IDLE", "Encore prerequisites: ", "Encore low latency apps:"}) {
            // The first and last index agree only when the text occurs at most once, so dump lines
            // are not shown twice.
            assertEquals(shown, shown.indexOf(logged), shown.lastIndexOf(logged));
        }

        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        Uri target = Uri.parse("content://documents/report.zip");
        // Registers the zip buffer as the stream for the URI that the picker result will hand
        // back.
        shadowOf(activity.getContentResolver()).registerOutputStream(target, zip);
        activity.findViewById(R.id.diag_export).performClick();
        // Export starts by asking for a document through ACTION_CREATE_DOCUMENT. The test answers
        // that request itself with the target URI.
        Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertTrue(create.getStringExtra(Intent.EXTRA_TITLE).startsWith("encore-diag-"));
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(target));
        awaitToast("Report exported");
        ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()));
        assertEquals("summary.txt", entries.getNextEntry().getName());
    }

    @Test public void exportFailureIsReported() {
        ManagerActivity activity = start();
        activity.findViewById(R.id.open_diagnostics).performClick();
        Uri target = Uri.parse("content://documents/broken.zip");
        // Every write throws, so the export fails on its first byte and the activity must show its
        // failure toast.
        shadowOf(activity.getContentResolver()).registerOutputStream(target, new OutputStream() {
            @Override public void write(int b) throws IOException {
                throw new IOException("disk full");
            }
        });
        activity.findViewById(R.id.diag_export).performClick();
        Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(target));
        awaitToast("Could not export the report");
    }

    @Test public void backReturnsToTheMainScreen() {
        ManagerActivity activity = start();
        activity.findViewById(R.id.open_settings).performClick();
        // Both the on-screen back control and the system back return to the main screen, where the
        // route switch exists again. Back on a sub-screen does not finish the activity.
        activity.findViewById(R.id.navigate_back).performClick();
        assertTrue(activity.findViewById(R.id.route_switch) != null);
        activity.findViewById(R.id.open_enhance).performClick();
        activity.onBackPressed();
        assertTrue(activity.findViewById(R.id.route_switch) != null);
        assertFalse(activity.isFinishing());
    }
}
