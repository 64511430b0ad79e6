/*
 * The manager's only screen host: the main screen with the live link, module status and routing
 * switches, and the enhance, settings and diagnostics screens, all built in code.
 */
package io.github.melvibex.encore;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import io.github.libxposed.service.XposedService;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Launcher activity: shows one screen at a time and talks to the module and the root shell. */
public final class ManagerActivity extends Activity {
    private enum Screen { MAIN, ENHANCE, SETTINGS, DIAGNOSTICS }

    /** A button of the prerequisite banner: the fix it runs, its label and whether it is filled. */
    record ActionButton(Prerequisites.Fix action, int label, boolean primary) {
        @Override public int hashCode() {
            return ManagerActivityActionButtonHash.hash(action, label, primary);
        }
    }

    /** The framework as the app sees it: BOUND and SCOPED flags and the service's API version. */
    record LsposedStatus(int flags, Integer apiVersion) {
        static final int BOUND = 1, SCOPED = 2;

        boolean has(int flag) {
            return (flags & flag) != 0;
        }

        @Override public int hashCode() {
            return ManagerActivityLsposedStatusHash.hash(flags, apiVersion);
        }
    }

    private static final int EXPORT_REQUEST = 1;
    /** Appended to the diagnostics scripts so the module's process id reaches the report. */
    private static final String PID_SCRIPT =
            "echo \"Encore pid: $(pidof " + RouteSettings.BLUETOOTH_PACKAGE + ")\"";
    private static final int[] INTERVALS_S = {1, 2, 5, 10};
    private static final int[] PALETTE_NAMES = {R.string.palette_wallpaper, R.string.palette_ocean,
            R.string.palette_tide, R.string.palette_forest, R.string.palette_amber,
            R.string.palette_coral, R.string.palette_sakura, R.string.palette_iris,
            R.string.palette_graphite};
    private static final int[] PALETTE_COLORS = {0, 0xFF1E6FD9, 0xFF00838F, 0xFF2E7D32,
            0xFFB26A00, 0xFFD84315, 0xFFC2185B, 0xFF5E35B1, 0xFF455A64};
    /** Polls a reconnect request may go unanswered before the module counts as silent. */
    private static final int RECONNECT_POLLS = 5;

    private SharedPreferences local;
    private LinkMonitor monitor;
    private LinkMonitor.Snapshot snapshot = LinkMonitor.Snapshot.PENDING;
    private boolean granted;
    private boolean restarting;
    private long reconnectRequest;
    private int reconnectPolls;
    private Screen screen = Screen.MAIN;
    private LinearLayout content;
    private Diagnostics.Result result;
    private LinkMonitor.RootOutput checked;
    /** Views of the screen on show; null on the others. */
    private TextView heroTitle, heroDetail, liveStatus, moduleStatus, reconnectStatus, sceneStatus,
            gameSummary, diagStatus;
    private LinearLayout banner, metrics, checks;
    private Button retry;
    private Switch routeSwitch, gameSwitch, leOnlySwitch;

    /**
     * Display mode is applied before any view is built, so the first screen already uses the
     * stored light, dark or system choice. Every screen is then built into a single vertical
     * LinearLayout inside a ScrollView.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Holds the manager's own choices under the keys "display", "palette" and "interval". It
        // is separate from the module's remote settings, which route() reads through the bound
        // service.
        local = getSharedPreferences("manager", MODE_PRIVATE);
        applyDisplayMode(local.getInt("display", 0));
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(16);
        content.setPadding(pad, pad, pad, pad);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        setContentView(scroll);
        ((RouteApplication) getApplication()).observe(this::onServiceChanged);
        show(Screen.MAIN);
    }

    @Override protected void onResume() {
        super.onResume();
        // A monitor exists only between onResume and onPause. The stored interval is an index into
        // INTERVALS_S: with the default index 1 it polls every 2 × 1000 = 2000 ms.
        monitor = new LinkMonitor(INTERVALS_S[local.getInt("interval", 1)] * 1000L, this::onSnapshot);
    }

    @Override protected void onPause() {
        super.onPause();
        // Closing the monitor and dropping it means no snapshot callback reaches a paused
        // activity. A new monitor is made on the next resume.
        monitor.close();
        monitor = null;
    }

    @Override public void onBackPressed() {
        // Back on any sub-screen returns to the main screen. Only the main screen lets the system
        // finish the activity.
        if (screen != Screen.MAIN) {
            show(Screen.MAIN);
        } else {
            super.onBackPressed();
        }
    }

    private void show(Screen next) {
        screen = next;
        // All view fields are cleared before the rebuild. The render methods test these fields for
        // null to tell which screen is on show, so a stale reference from the last screen would
        // get written to views no longer attached.
        heroTitle = heroDetail = liveStatus = moduleStatus = reconnectStatus = sceneStatus = null;
        gameSummary = diagStatus = null;
        banner = metrics = checks = null;
        retry = null;
        routeSwitch = gameSwitch = leOnlySwitch = null;
        content.removeAllViews();
        switch (next) {
            case MAIN -> buildMain();
            case ENHANCE -> buildEnhance();
            case SETTINGS -> buildSettings();
            case DIAGNOSTICS -> buildDiagnostics();
        }
        // The fade-in runs only when Motion reports animations enabled. Otherwise the new screen
        // appears at once at full opacity.
        if (Motion.enabled()) {
            content.setAlpha(0f);
            content.animate().alpha(1f).setDuration(Motion.MEDIUM)
                    .setInterpolator(Motion.EMPHASIZED_DECELERATE).start();
        }
    }

    // ---- main screen ----

    private void buildMain() {
        text(getString(R.string.app_name), 26);
        text(getString(R.string.app_subtitle), 14);
        text(getString(R.string.version_label, appVersion()), 12);

        // The banner is created empty here and filled or hidden on each render by renderBanner.
        banner = section();
        banner.setId(R.id.prerequisite_banner);

        LinearLayout hero = section();
        // The hero card takes the chosen palette colour, or the wallpaper accent for palette 0,
        // with white text on top.
        hero.setBackgroundColor(accent());
        heroTitle = text(hero, "", 22);
        heroDetail = text(hero, "", 14);
        heroTitle.setTextColor(Color.WHITE);
        heroDetail.setTextColor(Color.WHITE);

        heading(R.string.live_heading);
        liveStatus = text("", 14);
        metrics = section();
        // Retry is shown only while root access is denied, which render enforces. The refresh
        // button below stays visible and does the same poll.
        retry = button(0, R.string.retry, 0, v -> monitor.retry());
        button(0, R.string.live_refresh, R.drawable.ic_restart, v -> monitor.retry());

        heading(R.string.module_heading);
        moduleStatus = text("", 14);

        heading(R.string.audio_controls);
        // Each switch keeps its remote-settings key in its tag. onServiceChanged and onToggle read
        // the key from there, so the three switches share one listener.
        routeSwitch = toggle(R.id.route_switch, R.string.enable_route, RouteSettings.ROUTE_ENABLED);
        text(getString(R.string.summary_route), 12);
        gameSwitch = toggle(R.id.game_switch, R.string.enable_game, RouteSettings.GAME_VND);
        gameSummary = text("", 12);
        leOnlySwitch = toggle(R.id.le_only_switch, R.string.enable_le_only,
                RouteSettings.LE_ONLY_THIRD_PARTY);
        text(getString(R.string.summary_le_only), 12);
        button(R.id.reconnect_x4, R.string.reconnect_x4, R.drawable.ic_bluetooth, v -> reconnect());
        text(getString(R.string.summary_reconnect), 12);
        reconnectStatus = text("", 12);

        entry(R.id.open_enhance, R.string.enhance_entry_title, R.string.enhance_entry_summary,
                Screen.ENHANCE);
        entry(R.id.open_settings, R.string.settings_title, R.string.settings_subtitle, Screen.SETTINGS);
        entry(R.id.open_diagnostics, R.string.diag_entry_title, R.string.diag_entry_summary,
                Screen.DIAGNOSTICS);
        // The switches and module line are filled right away from the current service and the last
        // snapshot, rather than waiting for the next poll.
        onServiceChanged();
        render();
    }

    private void onSnapshot(LinkMonitor.Snapshot next) {
        // The snapshot is stored even when the main screen is not shown, so any screen built later
        // renders the latest state.
        snapshot = next;
        // The flag is sticky: once any snapshot was granted, a later PENDING is shown as offline
        // instead of waiting.
        granted |= next.access() == LinkMonitor.Access.GRANTED;
        // Each poll that does not yet carry the id of the pending reconnect request adds one to
        // the count. Once the count reaches RECONNECT_POLLS, renderReconnect reports no response.
        if (reconnectRequest != 0 && next.reconnect().id() != reconnectRequest) reconnectPolls++;
        render();
    }

    private void render() {
        // The enhance screen's scene status also follows every snapshot. The main-screen part
        // below stops here when the main screen is not shown.
        if (sceneStatus != null) renderScene();
        if (heroTitle == null) return;
        LinkMonitor.Snapshot s = snapshot;
        // The title is chosen from access first, then from the route. An LE Audio link in game
        // mode gets its own title.
        heroTitle.setText(switch (s.access()) {
            case DENIED -> R.string.hero_title_denied;
            case PENDING -> R.string.hero_title_waiting;
            case GRANTED -> switch (s.route()) {
                case LE_AUDIO -> s.gameVnd() ? R.string.hero_title_game : R.string.hero_title_le;
                case A2DP -> R.string.hero_title_a2dp;
                case NONE -> R.string.hero_title_none;
            };
        });
        heroDetail.setText(s.device() == null ? getString(R.string.hero_no_device)
                : s.device() + " · " + getString(s.streaming() ? R.string.hero_playing : R.string.hero_standby));
        liveStatus.setText(s.access() == LinkMonitor.Access.DENIED ? R.string.live_denied
                : s.access() == LinkMonitor.Access.PENDING
                ? (granted ? R.string.live_offline : R.string.live_waiting)
                : s.route() == LinkMonitor.Route.NONE ? R.string.live_none
                : s.streaming() ? R.string.live_on : R.string.live_idle);
        retry.setVisibility(s.access() == LinkMonitor.Access.DENIED ? View.VISIBLE : View.GONE);
        metrics.removeAllViews();
        if (s.route() != LinkMonitor.Route.NONE) {
            boolean le = s.route() == LinkMonitor.Route.LE_AUDIO;
            // LE Audio bitrate is SDU bits per frame time. For example, 120 octets per 10000 µs
            // gives 120 × 8000 / 10000 = 96 kbps. A2DP uses sample rate × bits × 2 channels, so
            // 48000 Hz at 16 bits gives 1536 kbps. Integer division truncates, and a zero frame
            // time gives 0, which is shown as missing.
            int bitrate = le ? (s.frameUs() > 0 ? s.sduOctets() * 8000 / s.frameUs() : 0)
                    : s.sampleRateHz() * s.bitsPerSample() * 2 / 1000;
            metric(R.string.metric_codec, s.codec());
            metric(R.string.metric_bitrate, bitrate > 0 ? bitrate + " kbps" : null);
            metric(R.string.metric_sample_rate, s.sampleRateHz() > 0 ? s.sampleRateHz() + " Hz" : null);
            if (!le) metric(R.string.metric_bits, s.bitsPerSample() > 0 ? String.valueOf(s.bitsPerSample()) : null);
            if (le) {
                metric(R.string.metric_frame, s.frameUs() > 0
                        ? String.format(Locale.ROOT, "%.1f ms", s.frameUs() / 1000f) : null);
                metric(R.string.metric_presentation, s.presentationDelayUs() > 0
                        ? String.format(Locale.ROOT, "%.1f ms", s.presentationDelayUs() / 1000f) : null);
                metric(R.string.metric_transport, s.transportLatencyMs() > 0 ? s.transportLatencyMs() + " ms" : null);
                // Zero is a real retransmission count here, so only a negative value is treated as
                // missing.
                metric(R.string.metric_retransmissions, s.retransmissions() >= 0
                        ? String.valueOf(s.retransmissions()) : null);
            }
            metric(R.string.metric_state, getString(s.streaming() ? R.string.live_on : R.string.live_idle));
            // Each ear reported on the link gets one line. A side other than "left" or "right",
            // null included, is labelled mono.
            for (LinkMonitor.Ear ear : s.ears()) {
                int side = "left".equals(ear.side()) ? R.string.ear_left
                        : "right".equals(ear.side()) ? R.string.ear_right : R.string.ear_mono;
                metric(side, ear.hasReport() ? getString(R.string.ear_detail, ear.rssi(),
                        String.format(Locale.ROOT, "%.1f", ear.lossPercent()))
                        : getString(R.string.ear_waiting));
            }
        }
        renderBanner();
        renderModule();
        renderReconnect();
    }

    private void metric(int label, String value) {
        // A null value prints the missing-value string, so every metric line keeps its label even
        // before data arrives.
        text(metrics, getString(label) + ": " + (value == null ? getString(R.string.value_missing) : value), 14);
    }

    private void renderBanner() {
        banner.removeAllViews();
        // Only the first unmet prerequisite is shown, so the banner always offers a single next
        // step. An empty list hides the banner.
        List<Diagnostics.Check> unmet = Prerequisites.unmet(
                Prerequisites.evaluate(this, snapshot.requirements()));
        banner.setVisibility(unmet.isEmpty() ? View.GONE : View.VISIBLE);
        if (unmet.isEmpty()) return;
        Diagnostics.Check first = unmet.get(0);
        text(banner, getString(R.string.banner_title), 16);
        text(banner, getString(R.string.banner_detail, first.title(), first.detail()), 14);
        // A check with no fix of its own gets an outlined button that opens diagnostics. A check
        // with a fix gets a filled button labelled for that fix.
        ActionButton action = first.fix() == null
                ? new ActionButton(null, R.string.banner_action, false)
                : new ActionButton(first.fix(), Prerequisites.fixLabel(first.fix()), true);
        Button button = button(banner, R.id.fix_action, action.label(), 0, v -> {
            if (action.action() == null) show(Screen.DIAGNOSTICS);
            else fix(action.action(), snapshot.requirements());
        });
        if (action.primary()) button.setBackgroundColor(accent());
    }

    private LsposedStatus lsposed() {
        // Without a bound service the status has no flags and no version. Every check that follows
        // then stops at "not bound".
        XposedService service = ((RouteApplication) getApplication()).service();
        if (service == null) return new LsposedStatus(0, null);
        int flags = LsposedStatus.BOUND;
        if (service.getScope().contains(RouteSettings.BLUETOOTH_PACKAGE)) flags |= LsposedStatus.SCOPED;
        return new LsposedStatus(flags, service.getApiVersion());
    }

    private void renderModule() {
        LsposedStatus status = lsposed();
        String state = snapshot.requirements().module().get("state");
        // The checks run in order and the first match wins. The version is unboxed only after
        // BOUND holds, and when bound lsposed() always supplies one. A bound, scoped framework
        // with an API below 100 reports unsupported before the module's own state is looked at.
        moduleStatus.setText(!status.has(LsposedStatus.BOUND) ? getString(R.string.module_waiting)
                : status.apiVersion() < 100 ? getString(R.string.module_unsupported, status.apiVersion())
                : !status.has(LsposedStatus.SCOPED) ? getString(R.string.module_scope)
                : restarting ? getString(R.string.module_reloading)
                : state == null ? getString(R.string.module_not_loaded)
                : "unsupported".equals(state) ? getString(R.string.module_failed)
                : "error".equals(state) ? getString(R.string.module_error)
                : getString(R.string.module_running, status.apiVersion()));
    }

    /** Called whenever the framework binds or dies: switches follow the service. */
    private void onServiceChanged() {
        // The module line exists only on the main screen. The switch loop skips null switches for
        // the same reason.
        if (moduleStatus != null) renderModule();
        SharedPreferences route = route();
        for (Switch toggle : new Switch[] {routeSwitch, gameSwitch, leOnlySwitch}) {
            if (toggle == null) continue;
            String key = (String) toggle.getTag();
            // The switches can only be changed while the remote settings are readable.
            toggle.setEnabled(route != null);
            // The listener is detached while the stored value is set, so syncing from the service
            // does not run onToggle and write the value back.
            toggle.setOnCheckedChangeListener(null);
            // With no stored value, only the route switch falls back to DEFAULT_ROUTE_ENABLED. The
            // other two default to off.
            toggle.setChecked(route != null && route.getBoolean(key,
                    key.equals(RouteSettings.ROUTE_ENABLED) && RouteSettings.DEFAULT_ROUTE_ENABLED));
            toggle.setOnCheckedChangeListener(this::onToggle);
        }
        if (gameSummary != null) {
            // When routing is off, the game summary says whether the game choice is kept for later
            // or blocked. The route == null case of this flag is never reached, because the first
            // branch below catches it.
            boolean routing = route == null || route.getBoolean(RouteSettings.ROUTE_ENABLED,
                    RouteSettings.DEFAULT_ROUTE_ENABLED);
            gameSummary.setText(route == null ? R.string.module_waiting
                    : routing ? R.string.summary_game
                    : gameSwitch.isChecked() ? R.string.summary_game_remembered
                    : R.string.summary_game_blocked);
        }
    }

    /** The remote settings of the bound service; null, with the reason shown, when unavailable. */
    private SharedPreferences route() {
        XposedService service = ((RouteApplication) getApplication()).service();
        // A null return is the caller's signal that no setting can be read or written. Callers
        // disable or undo their control.
        if (service == null) return null;
        try {
            return service.getRemotePreferences(RouteSettings.FILE);
        } catch (RuntimeException e) {
            Toast.makeText(this, R.string.read_error, Toast.LENGTH_SHORT).show();
            return null;
        }
    }

    private Switch toggle(int id, int title, String key) {
        Switch toggle = new Switch(this);
        toggle.setId(id);
        toggle.setText(title);
        toggle.setTag(key);
        content.addView(toggle);
        return toggle;
    }

    private void onToggle(CompoundButton toggle, boolean checked) {
        String key = (String) toggle.getTag();
        // Only the game and LE-only switches toast a hint about what must happen next. The route
        // switch toasts nothing on success.
        int saved = key.equals(RouteSettings.GAME_VND) ? R.string.saved_reconnect
                : key.equals(RouteSettings.LE_ONLY_THIRD_PARTY) ? R.string.saved_repair : 0;
        // If the write fails, the undo puts the switch back without re-entering this listener, so
        // it does not loop into another save.
        save(editor -> editor.putBoolean(key, checked), saved,
                () -> {
                    toggle.setOnCheckedChangeListener(null);
                    toggle.setChecked(!checked);
                    toggle.setOnCheckedChangeListener(this::onToggle);
                });
        // Re-reading from the service after the save keeps all three switches and the game summary
        // in line with what was actually stored.
        onServiceChanged();
    }

    private void save(java.util.function.Consumer<SharedPreferences.Editor> change, int saved, Runnable undo) {
        SharedPreferences route = route();
        boolean ok = false;
        if (route != null) {
            try {
                SharedPreferences.Editor editor = route.edit();
                change.accept(editor);
                // commit is used instead of apply so the result is known at once. A false result
                // or a thrown exception both count as a failed save.
                ok = editor.commit();
            } catch (RuntimeException ignored) {
                ok = false;
            }
        }
        // On failure the caller's undo runs before the error toast. A saved value of 0 means
        // success stays silent.
        if (!ok) {
            undo.run();
            Toast.makeText(this, R.string.save_error, Toast.LENGTH_SHORT).show();
        } else if (saved != 0) {
            Toast.makeText(this, saved, Toast.LENGTH_SHORT).show();
        }
    }

    private void reconnect() {
        if (route() == null) {
            reconnectStatus.setText(R.string.reconnect_unavailable);
            return;
        }
        // The current time in milliseconds serves as the request id. renderReconnect waits for a
        // snapshot whose reconnect id equals this value.
        long request = System.currentTimeMillis();
        save(editor -> editor.putLong(RouteSettings.RECONNECT_REQUEST, request), 0, () -> {});
        reconnectRequest = request;
        // The poll count restarts for each new request. An immediate retry fetches a fresh
        // snapshot instead of waiting a full interval.
        reconnectPolls = 0;
        renderReconnect();
        if (monitor != null) monitor.retry();
    }

    private void renderReconnect() {
        // A request id of 0 means no reconnect was asked for in this activity, so the status line
        // stays empty.
        if (reconnectRequest == 0) return;
        LinkMonitor.Reconnect reconnect = snapshot.reconnect();
        if (reconnect.id() != reconnectRequest) {
            reconnectStatus.setText(reconnectPolls >= RECONNECT_POLLS
                    ? R.string.reconnect_no_response : R.string.reconnect_requesting);
            return;
        }
        // String.valueOf turns a null state into "null", which falls to the default and shows as
        // failed, like any state not listed.
        reconnectStatus.setText(switch (String.valueOf(reconnect.state())) {
            case "DISCONNECTING" -> R.string.reconnect_disconnecting;
            case "CONNECTING" -> R.string.reconnect_connecting;
            case "DONE" -> R.string.reconnect_done;
            case "TIMEOUT" -> R.string.reconnect_timeout;
            case "NO_DEVICE" -> R.string.reconnect_no_device;
            default -> R.string.reconnect_failed;
        });
    }

    /** Runs one prerequisite fix; shell fixes go through the root shell and report back. */
    private void fix(Prerequisites.Fix fix, LinkMonitor.Requirements requirements) {
        switch (fix) {
            // Each shell fix writes a value and then reads it back. shellFix counts it as done
            // only if the read-back prints the expected value as a whole output line.
            case ENABLE_DUAL_MODE -> shellFix("setprop " + RouteSettings.DUAL_MODE_PROPERTY
                    + " true\ngetprop " + RouteSettings.DUAL_MODE_PROPERTY, "true", R.string.fix_dual_mode_done);
            case POWER_SAVER -> shellFix("settings put global low_power 0\nsettings get global low_power",
                    "0", 0);
            case ENABLE_PREFERENCE -> {
                // The key comes from the module's requirements and is put into a shell command
                // line. A key that fails validPreferenceKey shows fix_unavailable and nothing is
                // run.
                String key = requirements.module().get("prefKey");
                if (!Prerequisites.validPreferenceKey(key)) {
                    Toast.makeText(this, R.string.fix_unavailable, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The sed strips everything up to "value=", so the read-back line is just the
                // stored value and can match "1" exactly.
                shellFix("content insert --uri " + RouteSettings.PREFERENCE_URI
                        + " --bind name:s:" + key + " --bind value:s:1\n"
                        + "content query --uri " + RouteSettings.PREFERENCE_URI + "/" + key
                        + " --projection value | sed 's/.*value=//'", "1", R.string.fix_preference_done);
            }
            case INSTALL_APP -> open(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + RouteSettings.WHITELIST_APP)), R.string.fix_unavailable);
            case BLUETOOTH_SETTINGS -> open(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS),
                    R.string.bluetooth_unavailable);
            // The reconnect and restart fixes reuse the same paths as the main-screen button and
            // the settings button.
            case RECONNECT -> reconnect();
            case RESTART_SCOPE -> restart();
        }
    }

    private void shellFix(String script, String expected, int done) {
        monitor.collect(script, output -> {
            // Denied root is reported first. Otherwise the fix succeeds only if some output line
            // equals the expected text. A done of 0, as for the power-saver fix, leaves success
            // silent.
            int message = output.access() == LinkMonitor.Access.DENIED ? R.string.fix_root
                    : output.lines().contains(expected) ? done : R.string.fix_failed;
            if (message != 0) Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            // A new poll follows every fix, so the banner and checks reflect the change without
            // waiting.
            monitor.retry();
        });
    }

    private void open(Intent intent, int unavailable) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    private void restart() {
        // While the flag is set, the module line shows reloading and a diagnostics environment
        // reports RELOADING. The flag is cleared in the callback whatever the outcome.
        restarting = true;
        Toast.makeText(this, R.string.restart_running, Toast.LENGTH_SHORT).show();
        if (moduleStatus != null) renderModule();
        monitor.restartBluetooth(restartResult -> {
            restarting = false;
            Toast.makeText(this, switch (restartResult) {
                case RESTARTED -> R.string.restart_done;
                case BLUETOOTH_OFF -> R.string.restart_off;
                case DENIED -> R.string.restart_root;
                case FAILED -> R.string.restart_failed;
            }, Toast.LENGTH_SHORT).show();
            monitor.retry();
        });
    }

    // ---- enhance screen ----

    private void buildEnhance() {
        top(R.string.enhance_title, R.string.enhance_subtitle);
        // The remote settings are read once when the screen is built. Without a service the scene
        // lock is shown unchecked and disabled.
        SharedPreferences route = route();
        heading(R.string.scene_lock_heading);
        Switch lock = new Switch(this);
        lock.setId(R.id.scene_lock_game);
        lock.setText(R.string.scene_lock_game);
        lock.setEnabled(route != null);
        // The switch is on only when the stored lock is SCENE_GAME. A missing value counts as
        // SCENE_FOLLOW.
        lock.setChecked(route != null && RouteSettings.SCENE_GAME.equals(
                route.getString(RouteSettings.SCENE_LOCK, RouteSettings.SCENE_FOLLOW)));
        content.addView(lock);
        TextView lockSummary = text(getString(route == null ? R.string.module_waiting
                : lock.isChecked() ? R.string.summary_scene_lock_game
                : R.string.summary_scene_lock_game_default), 12);
        lock.setOnCheckedChangeListener((toggle, checked) -> {
            // On a failed save the undo flips the switch back. The summary below then reads the
            // switch's final state, so it matches what was stored.
            save(editor -> editor.putString(RouteSettings.SCENE_LOCK,
                    checked ? RouteSettings.SCENE_GAME : RouteSettings.SCENE_FOLLOW),
                    R.string.saved_scene_lock, () -> toggle.setChecked(!checked));
            lockSummary.setText(toggle.isChecked() ? R.string.summary_scene_lock_game
                    : R.string.summary_scene_lock_game_default);
        });

        heading(R.string.scene_switch_heading);
        Switch byContent = new Switch(this);
        byContent.setId(R.id.scene_switch_by_content);
        byContent.setText(R.string.scene_switch_by_content);
        content.addView(byContent);
        text(getString(R.string.summary_scene_switch_by_content), 12);
        // Setting sceneStatus makes render refresh this screen on every snapshot. show clears it
        // again when leaving.
        sceneStatus = text("", 12);
        renderScene();
    }

    private void renderScene() {
        // The switch is looked up by id rather than kept in a field, because it exists only on the
        // enhance screen while sceneStatus is non-null.
        Switch byContent = content.findViewById(R.id.scene_switch_by_content);
        LinkMonitor.Scene scene = snapshot.scene();
        // The listener is detached before the snapshot's value is applied, so showing polled state
        // never triggers a root write.
        byContent.setOnCheckedChangeListener(null);
        // An unset or empty coexistence property is shown as "unset" rather than as a blank value.
        sceneStatus.setText(snapshot.access() == LinkMonitor.Access.DENIED
                ? getString(R.string.scene_status_denied)
                : snapshot.access() == LinkMonitor.Access.PENDING ? getString(R.string.scene_status_waiting)
                : getString(R.string.scene_status, scene.coexistProperty() == null || scene.coexistProperty().isEmpty()
                ? getString(R.string.scene_property_unset) : scene.coexistProperty())
                + "\n" + getString(scene.inGame() ? R.string.scene_in_game_on : R.string.scene_in_game_off));
        byContent.setChecked(scene.switchesByContent());
        // Writing this setting goes through root, so the switch is enabled only while access is
        // granted.
        byContent.setEnabled(snapshot.access() == LinkMonitor.Access.GRANTED);
        byContent.setOnCheckedChangeListener((toggle, checked) -> monitor.setSwitchByContent(checked, written -> {
            // A saved write needs no feedback. A denied or failed one shows why, and rebuilding
            // from the last snapshot puts the switch back to the value the device still has.
            if (written == LinkMonitor.WriteResult.SAVED) return;
            Toast.makeText(this, written == LinkMonitor.WriteResult.DENIED
                    ? R.string.scene_write_root : R.string.save_error, Toast.LENGTH_SHORT).show();
            renderScene();
        }));
    }

    // ---- settings screen ----

    private void buildSettings() {
        top(R.string.settings_title, R.string.settings_subtitle);
        heading(R.string.appearance_display);
        // The choice index doubles as the stored mode: 0 system, 1 light, 2 dark. This matches
        // applyDisplayMode.
        RadioGroup display = choices(R.id.display_mode, new String[] {getString(R.string.display_system),
                getString(R.string.display_light), getString(R.string.display_dark)}, local.getInt("display", 0));
        display.setOnCheckedChangeListener((group, checkedId) -> {
            // The mode is stored and then applied at once through UiModeManager.
            local.edit().putInt("display", checkedId).apply();
            applyDisplayMode(checkedId);
        });

        heading(R.string.appearance_palette);
        GridLayout grid = new GridLayout(this);
        grid.setId(R.id.palette_grid);
        // With 3 columns the nine palettes form a 3 × 3 grid.
        grid.setColumnCount(3);
        for (int i = 0; i < PALETTE_NAMES.length; i++) {
            int palette = i;
            Button swatch = new Button(this);
            swatch.setText(PALETTE_NAMES[i]);
            // Swatch 0 is painted with the live wallpaper accent. The 0 in PALETTE_COLORS at that
            // index is never used as a colour.
            swatch.setBackgroundColor(palette == 0 ? wallpaperAccent() : PALETTE_COLORS[i]);
            swatch.setTextColor(Color.WHITE);
            if (local.getInt("palette", 0) == i) {
                swatch.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_check, 0, 0, 0);
            }
            swatch.setOnClickListener(v -> {
                local.edit().putInt("palette", palette).apply();
                // Rebuilding the settings screen moves the check mark to the chosen swatch and
                // recolours anything built from accent().
                show(Screen.SETTINGS);
            });
            grid.addView(swatch);
        }
        content.addView(grid);

        heading(R.string.refresh_heading);
        text(getString(R.string.refresh_summary), 12);
        String[] options = new String[INTERVALS_S.length];
        for (int i = 0; i < options.length; i++) options[i] = getString(R.string.refresh_option, INTERVALS_S[i]);
        // The default index 1 selects the 2-second interval.
        RadioGroup interval = choices(R.id.refresh_interval, options, local.getInt("interval", 1));
        interval.setOnCheckedChangeListener((group, checkedId) -> {
            local.edit().putInt("interval", checkedId).apply();
            // The running monitor takes the new period at once, and onResume reads the stored
            // index the next time.
            monitor.setInterval(INTERVALS_S[checkedId] * 1000L);
        });

        button(R.id.restart_scope, R.string.restart_scope, R.drawable.ic_restart, v -> restart());
        button(R.id.bluetooth_settings, R.string.bluetooth_settings, R.drawable.ic_bluetooth,
                v -> open(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS), R.string.bluetooth_unavailable));
    }

    private void applyDisplayMode(int mode) {
        // 1 forces light and 2 forces dark. Any other value, 0 included, follows the system.
        getSystemService(UiModeManager.class).setApplicationNightMode(mode == 1 ? UiModeManager.MODE_NIGHT_NO
                : mode == 2 ? UiModeManager.MODE_NIGHT_YES : UiModeManager.MODE_NIGHT_AUTO);
    }

    private int accent() {
        int palette = local.getInt("palette", 0);
        // Palette 0 follows the wallpaper. Indices 1 to 8 use the fixed colours.
        return palette == 0 ? wallpaperAccent() : PALETTE_COLORS[palette];
    }

    private int wallpaperAccent() {
        // This is the platform's dynamic accent colour resource, derived from the current
        // wallpaper.
        return getColor(android.R.color.system_accent1_600);
    }

    // ---- diagnostics screen ----

    private void buildDiagnostics() {
        top(R.string.diag_title, R.string.diag_subtitle);
        diagStatus = text(getString(R.string.diag_checking), 12);
        button(R.id.diag_rerun, R.string.diag_rerun, R.drawable.ic_restart, v -> runChecks());
        button(R.id.diag_export, R.string.diag_export, R.drawable.ic_download, v -> {
            // The system document picker creates the zip file. Writing happens only in
            // onActivityResult, once the user has picked a target.
            Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("application/zip")
                    .putExtra(Intent.EXTRA_TITLE, Diagnostics.fileName());
            try {
                startActivityForResult(create, EXPORT_REQUEST);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, R.string.diag_export_failed, Toast.LENGTH_SHORT).show();
            }
        });
        text(getString(R.string.diag_export_summary), 12);
        checks = section();
        // A result from an earlier visit is shown again as it was. Checks run only on the first
        // visit or when rerun is pressed.
        if (result != null) renderChecks(); else runChecks();
    }

    private void runChecks() {
        diagStatus.setText(R.string.diag_checking);
        // The pid line is appended to the check script so environment() can find the module's
        // process id in the same output.
        monitor.collect(Diagnostics.CHECK_SCRIPT + PID_SCRIPT, output -> {
            // Output and result are kept on the activity, so they outlive this screen. The checks
            // are drawn only if the diagnostics screen is still the one shown.
            checked = output;
            result = new Diagnostics(this).evaluate(output, environment(output.lines()));
            if (checks != null) renderChecks();
        });
    }

    private void renderChecks() {
        // The result is always set whenever this runs, and so is the output read further down,
        // since runChecks stores both together.
        diagStatus.setText(getString(R.string.diag_checked, result.time()));
        checks.removeAllViews();
        Diagnostics.Group group = null;
        for (Diagnostics.Check check : result.checks()) {
            // A heading is added each time the group changes from the previous check. Checks are
            // expected in group order, and a group that comes back later gets a second heading.
            if (check.group() != group) {
                group = check.group();
                text(checks, getString(switch (group) {
                    case ENVIRONMENT -> R.string.diag_group_environment;
                    case PREREQUISITES -> R.string.diag_group_prerequisites;
                    case CONNECTION -> R.string.diag_group_connection;
                    case CONFLICTS -> R.string.diag_group_conflicts;
                }), 18);
            }
            text(checks, "[" + getString(switch (check.level()) {
                case OK -> R.string.diag_level_ok;
                case INFO -> R.string.diag_level_info;
                case WARN -> R.string.diag_level_warn;
                case FAIL -> R.string.diag_level_fail;
            }) + "] " + check.title() + ": " + check.detail(), 14);
            if (check.hint() != null) text(checks, check.hint(), 12);
            if (check.fix() != null) {
                // Each fix button uses the requirements of this result, not those of the live
                // snapshot.
                button(checks, 0, Prerequisites.fixLabel(check.fix()), 0,
                        v -> fix(check.fix(), result.requirements()));
            }
        }
        List<String> logs = new ArrayList<>();
        // Only the "encore" section of the output is scanned. The module's own lines are the ones
        // indented by two spaces and starting with "Encore".
        for (String line : Diagnostics.sections(checked.lines()).getOrDefault("encore", List.of())) {
            if (line.startsWith("  Encore")) logs.add(line.trim());
        }
        if (!logs.isEmpty()) {
            text(checks, getString(R.string.diag_logs_heading), 18);
            text(checks, String.join("\n", logs), 12);
        }
    }

    /** What the app knows of the framework and module, with the module's lines read through root. */
    private Diagnostics.Environment environment(List<String> lines) {
        LsposedStatus status = lsposed();
        // Each value stays null or 0 when its line is missing. A later matching line overrides an
        // earlier one.
        String version = null, state = null;
        int pid = 0;
        for (String line : lines) {
            // 18 is the length of "  Encore version: ", 30 that of "  Encore prerequisites:
            // state=", and 12 that of "Encore pid: ". The state keeps only the first word:
            // "state=error hook" gives "error".
            if (line.startsWith("  Encore version: ")) version = line.substring(18).trim();
            if (line.startsWith("  Encore prerequisites: state=")) state = line.substring(30).split(" ")[0];
            if (line.startsWith("Encore pid: ")) pid = parsePid(line.substring(12).trim());
        }
        // The precedence matches renderModule, with two differences. A missing version line means
        // the module is not loaded, and a loaded module is stale when its version differs from the
        // app's.
        Diagnostics.Lsposed lsposed = !status.has(LsposedStatus.BOUND) ? Diagnostics.Lsposed.NO_SERVICE
                : !status.has(LsposedStatus.SCOPED) ? Diagnostics.Lsposed.NO_SCOPE
                : restarting ? Diagnostics.Lsposed.RELOADING
                : version == null ? Diagnostics.Lsposed.NOT_LOADED
                : "unsupported".equals(state) ? Diagnostics.Lsposed.FAILED
                : "error".equals(state) ? Diagnostics.Lsposed.ERROR
                : version.equals(appVersion()) ? Diagnostics.Lsposed.UP_TO_DATE : Diagnostics.Lsposed.STALE;
        SharedPreferences route = route();
        // Without the remote settings, routing is reported on, game mode off and the scene
        // following content.
        return new Diagnostics.Environment(appVersion(), lsposed, pid,
                route == null || route.getBoolean(RouteSettings.ROUTE_ENABLED, RouteSettings.DEFAULT_ROUTE_ENABLED),
                route != null && route.getBoolean(RouteSettings.GAME_VND, false),
                route == null ? RouteSettings.SCENE_FOLLOW
                        : route.getString(RouteSettings.SCENE_LOCK, RouteSettings.SCENE_FOLLOW));
    }

    private static int parsePid(String value) {
        try {
            // pidof may print several ids separated by spaces, and only the first is kept. Empty
            // or non-numeric text gives 0.
            return Integer.parseInt(value.split(" ")[0]);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the create-document request with a picked target goes on. A cancelled picker does
        // nothing.
        if (requestCode != EXPORT_REQUEST || resultCode != RESULT_OK || data == null) return;
        Uri target = data.getData();
        Toast.makeText(this, R.string.diag_exporting, Toast.LENGTH_SHORT).show();
        // The export gathers its own fresh output instead of reusing the on-screen result, so the
        // file matches the moment of export.
        monitor.collect(Diagnostics.EXPORT_SCRIPT + PID_SCRIPT, output -> {
            if (output.access() != LinkMonitor.Access.GRANTED) {
                Toast.makeText(this, R.string.diag_export_root, Toast.LENGTH_SHORT).show();
                return;
            }
            Diagnostics diagnostics = new Diagnostics(this);
            Diagnostics.Environment environment = environment(output.lines());
            int message = R.string.diag_exported;
            // A null stream is turned into an IOException, so that case shows the same failure
            // toast as a write error.
            try (OutputStream out = getContentResolver().openOutputStream(target)) {
                if (out == null) throw new IOException("No output for " + target);
                // The report combines the evaluated checks, the environment and the latest link
                // snapshot.
                diagnostics.write(out, diagnostics.evaluate(output, environment), environment, snapshot);
            } catch (IOException | RuntimeException e) {
                message = R.string.diag_export_failed;
            }
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        });
    }

    // ---- view helpers ----

    private String appVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package falls back to the missing-value string. The version shown and the
            // stale check then use that text.
            return getString(R.string.value_missing);
        }
    }

    private void top(int title, int subtitle) {
        ImageButton back = new ImageButton(this);
        back.setId(R.id.navigate_back);
        back.setImageResource(R.drawable.ic_back);
        back.setContentDescription(getString(R.string.navigate_back));
        back.setOnClickListener(v -> show(Screen.MAIN));
        content.addView(back);
        text(getString(title), 24);
        text(getString(subtitle), 14);
    }

    private void entry(int id, int title, int summary, Screen target) {
        Button open = button(id, title, R.drawable.ic_chevron_end, v -> show(target));
        // The label is replaced with two lines, the title and then the summary, under one chevron.
        open.setText(getString(title) + "\n" + getString(summary));
    }

    private void heading(int title) {
        // Headings get extra space above them to separate the sections.
        text(getString(title), 18).setPadding(0, dp(16), 0, dp(4));
    }

    private LinearLayout section() {
        LinearLayout section = new LinearLayout(this);
        section.setOrientation(LinearLayout.VERTICAL);
        section.setPadding(dp(12), dp(8), dp(12), dp(8));
        content.addView(section);
        return section;
    }

    private RadioGroup choices(int id, String[] labels, int selected) {
        RadioGroup group = new RadioGroup(this);
        group.setId(id);
        for (int i = 0; i < labels.length; i++) {
            RadioButton choice = new RadioButton(this);
            // Each choice's view id is its index, so the checkedId passed to listeners is the
            // index itself. The display and interval listeners rely on this.
            choice.setId(i);
            choice.setText(labels[i]);
            group.addView(choice);
        }
        group.check(selected);
        content.addView(group);
        return group;
    }

    private TextView text(CharSequence value, int sizeSp) {
        return text(content, value, sizeSp);
    }

    private TextView text(ViewGroup parent, CharSequence value, int sizeSp) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sizeSp);
        parent.addView(view);
        return view;
    }

    private Button button(int id, int label, int icon, View.OnClickListener listener) {
        return button(content, id, label, icon, listener);
    }

    private Button button(ViewGroup parent, int id, int label, int icon, View.OnClickListener listener) {
        Button button = new Button(this);
        // An id of 0 leaves the button without an id of its own. Banner and check buttons pass 0.
        if (id != 0) button.setId(id);
        button.setText(label);
        if (icon != 0) button.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0);
        button.setOnClickListener(listener);
        parent.addView(button);
        return button;
    }

    private int dp(int value) {
        // For example, 16 dp at a density of 2.75 gives 44 px, rounded to the nearest pixel.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
