/*
 * Runs a long-lived su shell on a dedicated worker thread, repeatedly executes DUMP_SCRIPT and
 * turns its filtered output into a Snapshot that is delivered to the listener on the main thread.
 * poll reschedules itself every intervalMs until su is denied or close() is called. setInterval,
 * retry, collect, restartBluetooth and setSwitchByContent post their work to the same worker
 * queue, so shell commands never overlap. The shell is opened lazily by openShell, dropped after
 * an I/O failure and reopened by the next request, while the denied flag blocks further su
 * attempts until retry(). parse is static and stores per-handle link quality reports in a map the
 * monitor keeps across polls, so reports outlive the dump that carried them.
 */
package io.github.melvibex.encore;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Polls the Bluetooth manager dump through a root shell on a background thread. */
final class LinkMonitor {
    /**
     * Outcome of a root request: PENDING before the first answer or after the shell broke, DENIED
     * once su could not be opened, GRANTED once a script ran.
     */
    enum Access {
        PENDING,
        GRANTED,
        DENIED
    }

    /**
     * Route chosen by parse from the active devices; NONE when neither LE Audio nor A2DP has one.
     */
    enum Route {
        NONE,
        LE_AUDIO,
        A2DP
    }

    /**
     * Outcome of restartBluetooth, taken from the word the restart script echoes.
     */
    enum RestartResult {
        RESTARTED,
        BLUETOOTH_OFF,
        DENIED,
        FAILED
    }

    /**
     * Outcome of setSwitchByContent; SAVED only when the property read back matches the requested
     * state.
     */
    enum WriteResult {
        SAVED,
        DENIED,
        FAILED
    }

    /**
     * The first output line is the device time as month-day and time without a year, which parse
     * uses as the reference for report ages. grep keeps only the lines parse recognises, and each
     * echo wraps its value in brackets so an unset value still produces a matching line. Several
     * patterns depend on exact indentation, so the grep patterns and the parse patterns must
     * change together.
     */
    static final String DUMP_SCRIPT = "date '+%m-%d %H:%M:%S'\n"
            + "dumpsys bluetooth_manager | grep -E "
            + "'^  (A2DP|HFP|HA|LE Audio|LE HA):$"
            + "|^    Active: "
            + "|Current scenario:"
            + "|Group \\(gID\\)"
            + "|== Inactive Groups"
            + "|Current state: "
            + "|Configuration context type:"
            + "|Stream config:"
            + "|Presentation delay for playback"
            + "|Device \\["
            + "|Audio Locations:"
            + "|^[[:space:]]+[0-9]+[[:space:]]+true[[:space:]]+sink"
            + "|Monitoring, Handle: 0x[0-9a-f]+, ISO"
            + "|SDU Interval:"
            + "|Current Codec:"
            + "|^A2DP .* State:$"
            + "|^  Config: Rate="
            + "|mIsPlaying:"
            + "|^  Encore reconnect: "
            + "|^ IsInCall: .*IsInGame: "
            + "|handle(A2dp|LeAudio)ActiveDeviceChanged: "
            + "|^  Encore (prerequisites|low latency apps): "
            + "'\n"
            + "echo \"Encore coexist property: [$(getprop persist.sys.bt.coexist_optimization)]\"\n"
            + "echo \"Encore dual mode property: [$(getprop persist.sys.bt.leacoexist)]\"\n"
            + "echo \"Encore power saver: [$(settings get global low_power)]\"";

    /**
     * Quality reports whose time differs from the dump time by more than this many seconds, in
     * either direction, are removed from the shared map.
     */
    private static final long REPORT_MAX_AGE_SECONDS = 20;
    /**
     * Echoes off without touching anything when the bluetooth_on setting is 0; otherwise it
     * disables Bluetooth, waits for STATE_OFF, enables it, waits for STATE_ON and echoes restarted
     * only when every step succeeded, so a failed step echoes nothing and maps to FAILED.
     */
    private static final String RESTART_SCRIPT =
            "if [ \"$(settings get global bluetooth_on)\" = 0 ]; then echo off; "
            + "else svc bluetooth disable >/dev/null 2>&1 "
            + "&& cmd bluetooth_manager wait-for-state:STATE_OFF >/dev/null 2>&1 "
            + "&& svc bluetooth enable >/dev/null 2>&1 "
            + "&& cmd bluetooth_manager wait-for-state:STATE_ON >/dev/null 2>&1 "
            + "&& echo restarted; fi";
    /**
     * Applied to the trimmed line; captures the device name after a six-octet address and its
     * trailing colon, accepting hex digits or X in the address.
     */
    private static final Pattern ACTIVE_DEVICE = Pattern.compile(
            "^Active: (?:[0-9A-Fa-fX]{2}:){5}[0-9A-Fa-fX]{2}:\\s*(.+)$");
    /**
     * Group 1 is the number after the slash, used as the quality report handle; 2 is SDU octets, 3
     * transport latency in ms, 4 retransmissions. For example "3 true sink 1 / 96 120 10 2 x"
     * gives handle 96, SDU 120, latency 10 and 2 retransmissions; group 5 is not read.
     */
    private static final Pattern ASE_ROW = Pattern.compile(
            "^\\d+\\s+true\\s+sink\\s+\\d+\\s*/\\s*(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\S+)");
    /**
     * Groups are the timestamp, the hexadecimal handle, RSSI, TxTotal and TxFlushed. A report for
     * "Handle: 0x60" is stored under 96 and so pairs with an ASE row whose handle is 96.
     */
    private static final Pattern QUALITY_REPORT = Pattern.compile(
            "(\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d) Monitoring, Handle: 0x([0-9a-f]+), ISO,.*?"
            + "RSSI: (-?\\d+),.*?TxTotal: (\\d+),.*?TxFlushed: (\\d+)");
    private static final Pattern A2DP_SECTION = Pattern.compile("^A2DP (.+) State:$");
    /**
     * Matched against the untrimmed line, so only headers indented by exactly two spaces open a
     * section.
     */
    private static final Pattern DEVICE_SECTION =
            Pattern.compile("^  (A2DP|HFP|HA|LE Audio|LE HA):$");
    private static final Pattern A2DP_CONFIG = Pattern.compile("Rate=(\\d+) Bits=(\\d+)");
    /**
     * Finds the sample rate in kHz inside the stream config; "_48_" yields 48, which parse turns
     * into 48000 Hz.
     */
    private static final Pattern SAMPLE_RATE = Pattern.compile("_(8|16|24|32|44|48|96)_");
    private static final Pattern NUMBER = Pattern.compile("(\\d+)");
    private static final Pattern RECONNECT =
            Pattern.compile("^Encore reconnect: (\\d+) ([A-Z_]+)$");
    private static final Pattern ACTIVATION =
            Pattern.compile("handle(A2dp|LeAudio)ActiveDeviceChanged: (\\S+?),");
    /**
     * An unset property gives "[]" and parses as an empty string; null means the line was absent
     * or did not match.
     */
    private static final Pattern COEXIST_PROPERTY =
            Pattern.compile("^Encore coexist property: \\[(.*)]$");
    private static final Pattern DUAL_MODE_PROPERTY =
            Pattern.compile("^Encore dual mode property: \\[(.*)]$");
    private static final Pattern POWER_SAVER =
            Pattern.compile("^Encore power saver: \\[(.*)]$");
    /**
     * Dump times carry no year, so parse prefixes a fixed leap year: 02-29 still parses, and dump
     * and report times stay comparable.
     */
    private static final DateTimeFormatter REPORT_TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Result of collect: the script's lines with GRANTED, or an empty list with DENIED or PENDING.
     */
    record RootOutput(Access access, List<String> lines) {}

    record QualityReport(LocalDateTime time, int rssi, int sent, int flushed) {}

    /**
     * One sink ASE of the active LE Audio group; side is left, right or mono, and all numbers are
     * zero when no fresh report exists for its handle.
     */
    record Ear(String side, int rssi, int sent, int flushed) {
        boolean hasReport() {
            return sent > 0;
        }

        /**
         * Flushed packets as a percentage of sent ones; 3 flushed of 200 sent gives 1.5. Zero when
         * nothing was sent, which also avoids a division by zero.
         */
        float lossPercent() {
            return sent > 0 ? flushed * 100f / sent : 0f;
        }
    }

    /**
     * Latest reconnect line as its numeric id and state word; UNKNOWN has id 0 and a null state.
     */
    record Reconnect(long id, String state) {
        static final Reconnect UNKNOWN = new Reconnect(0, null);
    }

    /**
     * coexistProperty is the raw bracketed value of persist.sys.bt.coexist_optimization, and
     * inGame comes from the IsInGame flag on the IsInCall line.
     */
    record Scene(String coexistProperty, boolean inGame) {
        static final Scene UNKNOWN = new Scene(null, false);

        /** Only an explicit false value enables switching by content. */
        boolean switchesByContent() {
            return "false".equals(coexistProperty);
        }
    }

    /**
     * Holds the dual mode property, the low_power setting, the key=value pairs of the
     * prerequisites line and the low latency app list.
     */
    record Requirements(String dualModeProperty, String powerSaver,
            Map<String, String> module, List<String> apps) {
        static final Requirements UNKNOWN =
                new Requirements(null, null, Map.of(), List.of());

        /**
         * True only when the prerequisites line carried state=ok; without that line the map is
         * empty and this stays false.
         */
        boolean reported() {
            return "ok".equals(module.get("state"));
        }

        boolean flag(String key) {
            return "true".equals(module.get(key));
        }

        /**
         * Returns -1 when the key is missing or not an integer, so callers can tell unknown from
         * zero.
         */
        int number(String key) {
            try {
                return Integer.parseInt(module.getOrDefault(key, "-1"));
            } catch (NumberFormatException e) {
                return -1;
            }
        }
    }

    /**
     * One poll's result. retransmissions is -1 when no sink ASE row matched; bitsPerSample is 0 on
     * LE Audio, and frame, SDU, latency and delay are 0 on A2DP.
     */
    record Snapshot(Access access, Route route, String device, boolean streaming,
            String scenario, String codec, int sampleRateHz, int bitsPerSample,
            int frameUs, int sduOctets, int transportLatencyMs, int retransmissions,
            int presentationDelayUs, List<Ear> ears, Reconnect reconnect, Scene scene,
            Requirements requirements) {
        static final Snapshot PENDING = idle(Access.PENDING, Reconnect.UNKNOWN,
                Scene.UNKNOWN, Requirements.UNKNOWN);

        /**
         * Snapshot with no route, used for denied, pending and no-active-device results;
         * reconnect, scene and requirements are still passed through to the listener.
         */
        static Snapshot idle(Access access, Reconnect reconnect, Scene scene,
                Requirements requirements) {
            return new Snapshot(access, Route.NONE, null, false, null, null, 0, 0, 0, 0, 0,
                    -1, 0, List.of(), reconnect, scene, requirements);
        }

        boolean gameVnd() {
            return route == Route.LE_AUDIO && "GAME_VND".equals(scenario);
        }

        /**
         * Text form of every field; each ear prints as side:rssi dBm/loss, with Locale.ROOT so the
         * decimal separator is always a dot.
         */
        String summary() {
            StringBuilder ears = new StringBuilder();
            for (Ear ear : this.ears) {
                ears.append(' ').append(ear.side()).append(':').append(ear.rssi()).append("dBm/")
                        .append(String.format(Locale.ROOT, "%.1f%%", ear.lossPercent()));
            }
            return access + "/" + route + "/" + device + " streaming=" + streaming
                    + " scenario=" + scenario + " codec=" + codec
                    + " rate=" + sampleRateHz + " frame=" + frameUs
                    + " sdu=" + sduOctets + " latency=" + transportLatencyMs
                    + " rtn=" + retransmissions + " delay=" + presentationDelayUs
                    + " ears=[" + ears.toString().trim() + "]"
                    + " reconnect=" + reconnect.id() + "/" + reconnect.state()
                    + " coexist=[" + scene.coexistProperty() + "]"
                    + " inGame=" + scene.inGame()
                    + " requirements=[dual=" + requirements.dualModeProperty()
                    + " saver=" + requirements.powerSaver()
                    + " " + requirements.module()
                    + " apps=" + requirements.apps() + "]";
        }
    }

    /**
     * The listener callbacks in this class run only through this handler, never on the worker.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Owns the root shell; every shell command runs on this thread in posting order.
     */
    private final HandlerThread thread = new HandlerThread("encore-link");
    private final Handler worker;
    private final Consumer<Snapshot> listener;
    /**
     * Latest quality report per handle, kept across polls and touched only by parse on the worker
     * thread.
     */
    private final Map<Integer, QualityReport> qualityReports = new HashMap<>();
    private final Runnable pollTask = this::poll;
    private volatile long intervalMs;
    /**
     * Set by close() on the caller's thread; checked on the worker before polling and after
     * opening a shell, and on the main thread before any result is delivered.
     */
    private volatile boolean closed;
    /**
     * Null forces the next request to start su again.
     */
    private volatile RootShell shell;
    /**
     * Set when opening su failed; blocks further su attempts and stops polling until retry(). Only
     * the worker thread reads or writes it, so it need not be volatile.
     */
    private boolean denied;

    /**
     * Starts the worker thread and queues the first poll at once; later polls follow every
     * intervalMs.
     */
    LinkMonitor(long intervalMs, Consumer<Snapshot> listener) {
        this.intervalMs = intervalMs;
        this.listener = listener;
        thread.start();
        worker = new Handler(thread.getLooper());
        worker.post(pollTask);
    }

    /**
     * When a poll is queued it is cancelled and run at once, and that poll reschedules with the
     * new interval; when none is queued, as after a denial, only the stored value changes.
     */
    void setInterval(long intervalMs) {
        this.intervalMs = intervalMs;
        worker.post(() -> {
            if (!denied && worker.hasCallbacks(pollTask)) {
                worker.removeCallbacks(pollTask);
                poll();
            }
        });
    }

    /**
     * Clears the denial so openShell starts su again, drops the queued poll so no second poll stays
     * queued, then polls at once.
     */
    void retry() {
        worker.post(() -> {
            denied = false;
            worker.removeCallbacks(pollTask);
            poll();
        });
    }

    /**
     * The worker stays busy until Bluetooth reaches STATE_ON or a step fails, delaying any poll
     * queued behind it; the result is delivered on the main thread unless the monitor was closed.
     */
    void restartBluetooth(Consumer<RestartResult> listener) {
        worker.post(() -> {
            RestartResult result;
            try {
                List<String> output = openShell().run(RESTART_SCRIPT);
                // List.contains compares whole lines, so each word must be an entire output line
                // to count.
                result = output.contains("restarted") ? RestartResult.RESTARTED
                        : output.contains("off") ? RestartResult.BLUETOOTH_OFF
                        : RestartResult.FAILED;
            } catch (RootDeniedException ignored) {
                // RootDeniedException extends IOException, so it must be caught first; a denial
                // leaves the shell field untouched.
                result = RestartResult.DENIED;
            } catch (IOException ignored) {
                // A broken shell is discarded so the next request opens a fresh su process.
                closeShell();
                result = RestartResult.FAILED;
            }
            var completed = result;
            main.post(() -> {
                if (!closed) {
                    listener.accept(completed);
                }
            });
        });
    }

    /**
     * closed is set before the queue is cleared and the shell destroyed, so a shell the worker
     * opens concurrently is closed by openShell's own check, and results posted by a task that was
     * still running are ignored on the main thread.
     */
    void close() {
        closed = true;
        worker.removeCallbacksAndMessages(null);
        closeShell();
        thread.quitSafely();
    }

    /**
     * Wrapping the script in braces applies the redirections to all of it: stdin from /dev/null
     * keeps its commands from reading the marker echo that run writes next, and stderr joins
     * stdout so errors appear among the lines.
     */
    void collect(String script, Consumer<RootOutput> listener) {
        worker.post(() -> {
            RootOutput output;
            try {
                output = new RootOutput(Access.GRANTED,
                        openShell().run("{\n" + script + "\n} </dev/null 2>&1"));
            } catch (RootDeniedException ignored) {
                output = new RootOutput(Access.DENIED, List.of());
            } catch (IOException ignored) {
                closeShell();
                // A broken shell reports PENDING rather than DENIED, since the next attempt may
                // still get root.
                output = new RootOutput(Access.PENDING, List.of());
            }
            var collected = output;
            main.post(() -> {
                if (!closed) {
                    listener.accept(collected);
                }
            });
        });
    }

    /**
     * Writes the coexist property and confirms by reading it back before reporting success.
     */
    void setSwitchByContent(boolean enable, Consumer<WriteResult> listener) {
        // Enabling stores false; disabling deletes the persistent property with resetprop, falling
        // back to setprop true when that command fails or is missing.
        var script = enable ? "setprop " + RouteSettings.COEXIST_PROPERTY + " false"
                : "resetprop -p --delete " + RouteSettings.COEXIST_PROPERTY + " >/dev/null 2>&1"
                + " || setprop " + RouteSettings.COEXIST_PROPERTY + " true";
        worker.post(() -> {
            WriteResult result;
            try {
                var output = openShell().run(script + "\necho \"[$(getprop "
                        + RouteSettings.COEXIST_PROPERTY + ")]\"");
                // Enabling is saved only when the read-back is [false], disabling only when it is
                // not, so [] after deletion and [true] both count as saved.
                result = output.contains("[false]") == enable
                        ? WriteResult.SAVED : WriteResult.FAILED;
            } catch (RootDeniedException ignored) {
                result = WriteResult.DENIED;
            } catch (IOException ignored) {
                closeShell();
                result = WriteResult.FAILED;
            }
            var completed = result;
            main.post(() -> {
                if (!closed) {
                    listener.accept(completed);
                }
            });
            // Replaces the queued poll with an immediate one so the listener sees the new property
            // without waiting for the interval.
            worker.removeCallbacks(pollTask);
            poll();
        });
    }

    /**
     * A denial posts an idle DENIED snapshot and skips rescheduling, so polling stops until
     * retry(); an I/O failure posts PENDING and keeps polling, and the next poll reopens the
     * shell.
     */
    private void poll() {
        if (closed) {
            return;
        }
        Snapshot snapshot;
        try {
            // grep runs on the device, so only the lines parsed below come back.
            var output = openShell().run(DUMP_SCRIPT);
            snapshot = parse(output, qualityReports);
        } catch (RootDeniedException ignored) {
            snapshot = Snapshot.idle(Access.DENIED, Reconnect.UNKNOWN, Scene.UNKNOWN,
                    Requirements.UNKNOWN);
        } catch (IOException ignored) {
            closeShell();
            snapshot = Snapshot.PENDING;
        }
        var result = snapshot;
        main.post(() -> {
            if (!closed) {
                listener.accept(result);
            }
        });
        if (!denied) {
            worker.postDelayed(pollTask, intervalMs);
        }
    }

    /**
     * Reuses the open shell; after a recorded denial it throws RootDeniedException without
     * starting su. Any failure to open is recorded as a denial unless the monitor is closing.
     */
    private RootShell openShell() throws IOException {
        var current = shell;
        if (current != null) {
            return current;
        }
        if (denied) {
            throw new RootDeniedException();
        }
        try {
            current = RootShell.open();
        } catch (IOException e) {
            denied = !closed;
            throw new RootDeniedException();
        }
        // Publishing the shell before checking closed means close() either sees this shell and
        // destroys it, or this check does, because close() sets closed before closing the shell.
        shell = current;
        if (closed) {
            closeShell();
            throw new IOException("Link monitor closed");
        }
        return current;
    }

    /**
     * Clears the field before closing so no later request reuses a destroyed process.
     */
    private void closeShell() {
        var current = shell;
        shell = null;
        if (current != null) {
            current.close();
        }
    }

    /**
     * Reads the lines once in order, then picks a route and builds the snapshot. Branch order
     * matters: a line taken by an earlier branch never reaches the active-group branch, which
     * reads only lines after a Group line marked Active and before the next Group line or the
     * Inactive Groups header. Reports are added to and pruned from the given map as a side effect.
     */
    static Snapshot parse(List<String> lines, Map<Integer, QualityReport> qualityReports) {
        // When this first line is missing or not a date, now is null and every stored report is
        // dropped below.
        LocalDateTime now = lines.isEmpty() ? null : reportTime(lines.get(0).trim());
        List<Integer> qualityHandles = new ArrayList<>();
        List<String> earSides = new ArrayList<>();
        var reconnect = Reconnect.UNKNOWN;
        var modulePrerequisites = new HashMap<String, String>();
        var lowLatencyApps = new ArrayList<String>();
        int sduOctets = 0;
        int transportLatencyMs = 0;
        int retransmissions = -1;
        int presentationDelayUs = 0;
        int frameUs = 0;
        boolean activeGroup = false;
        String side = null;
        String section = "";
        String a2dpDevice = null;
        String leDevice = null;
        String activeProfile = null;
        String leState = null;
        String scenario = null;
        String codecType = null;
        String streamConfig = null;
        String a2dpState = null;
        String config = null;
        String coexistProperty = null;
        String dualModeProperty = null;
        String powerSaver = null;
        var inGame = false;
        var playing = false;
        for (String rawLine : lines) {
            String line = rawLine.trim();
            var report = QUALITY_REPORT.matcher(line);
            if (report.find()) {
                var reportTime = reportTime(report.group(1));
                if (reportTime != null) {
                    // Reports with an unparsable time are skipped; a later report for the same
                    // handle replaces the earlier one.
                    qualityReports.put(Integer.parseInt(report.group(2), 16), new QualityReport(
                            reportTime, Integer.parseInt(report.group(3)),
                            Integer.parseInt(report.group(4)), Integer.parseInt(report.group(5))));
                }
                continue;
            }
            // Section headers are recognised by their indentation, so match the raw line.
            var deviceType = DEVICE_SECTION.matcher(rawLine);
            if (deviceType.matches()) {
                section = deviceType.group(1);
            } else if (rawLine.startsWith("    Active: ")) {
                var address = ACTIVE_DEVICE.matcher(line);
                String activeDevice = address.matches() ? address.group(1).trim() : null;
                if ("LE Audio".equals(section)) {
                    leDevice = activeDevice;
                } else if ("A2DP".equals(section)) {
                    a2dpDevice = activeDevice;
                }
            } else if (line.startsWith("Current scenario:")) {
                scenario = firstWord(line.substring("Current scenario:".length()));
            } else if (line.contains("Group (gID)")) {
                activeGroup = line.contains(", Active");
            } else if (line.startsWith("== Inactive Groups")) {
                activeGroup = false;
            } else if (line.startsWith("SDU Interval:")) {
                int value = number(line);
                // Keeps only the first positive SDU interval, from any group, since this branch
                // comes before the active-group check.
                if (frameUs == 0 && value > 0) {
                    frameUs = value;
                }
            } else if (line.startsWith("Current Codec:")) {
                codecType = line.substring("Current Codec:".length()).trim();
            } else if (line.startsWith("Encore reconnect: ")) {
                var match = RECONNECT.matcher(line);
                if (match.matches()) {
                    reconnect = new Reconnect(Long.parseLong(match.group(1)), match.group(2));
                }
            } else if (line.startsWith("Encore coexist property: ")) {
                var match = COEXIST_PROPERTY.matcher(line);
                coexistProperty = match.matches() ? match.group(1) : null;
            } else if (line.startsWith("Encore dual mode property: ")) {
                var match = DUAL_MODE_PROPERTY.matcher(line);
                dualModeProperty = match.matches() ? match.group(1) : null;
            } else if (line.startsWith("Encore power saver: ")) {
                var match = POWER_SAVER.matcher(line);
                powerSaver = match.matches() ? match.group(1) : null;
            } else if (line.startsWith("Encore prerequisites: ")) {
                for (String entry : line.substring(
                        "Encore prerequisites: ".length()).split(" ")) {
                    int separator = entry.indexOf('=');
                    if (separator > 0) {
                        modulePrerequisites.put(entry.substring(0, separator),
                                entry.substring(separator + 1));
                    }
                }
            } else if (line.startsWith("Encore low latency apps:")) {
                for (String app : line.substring(
                        "Encore low latency apps:".length()).trim().split(",")) {
                    if (!app.isBlank()) {
                        lowLatencyApps.add(app.trim());
                    }
                }
            } else if (line.startsWith("IsInCall: ")) {
                inGame = line.endsWith("IsInGame: true");
            } else if (line.contains("ActiveDeviceChanged: ")) {
                var match = ACTIVATION.matcher(line);
                // A change to device null keeps the previous profile, so the last activation of a
                // real device wins.
                activeProfile = match.find() && !"null".equals(match.group(2))
                        ? match.group(1) : activeProfile;
            } else if (line.startsWith("mIsPlaying:")) {
                // Any playing entry marks the whole dump as playing.
                playing |= line.endsWith("true");
            } else if (line.startsWith("A2DP ") && line.endsWith(" State:")) {
                var match = A2DP_SECTION.matcher(line);
                a2dpState = match.matches() ? match.group(1) : null;
            } else if (line.startsWith("Config: Rate=")
                    && a2dpState != null && a2dpState.equals(codecType)) {
                config = line;
            } else if (activeGroup) {
                if (line.startsWith("Current state:")) {
                    leState = firstWord(line.substring("Current state:".length()));
                } else if (line.startsWith("Stream config:")) {
                    streamConfig = line.substring("Stream config:".length()).trim()
                            .replace("\"", "");
                } else if (line.startsWith("Presentation delay for playback")) {
                    presentationDelayUs = number(line.substring(line.indexOf(':') + 1));
                } else if (line.startsWith("● Device [") || line.startsWith("Device [")) {
                    // A new device starts without a known side.
                    side = null;
                } else if (line.startsWith("Audio Locations:")) {
                    // Any other location leaves the side null, and rows that follow are reported
                    // as mono.
                    side = line.contains("Sink= left") ? "left"
                            : line.contains("Sink= right") ? "right" : null;
                } else {
                    // Each sink ASE row adds one ear; the timings keep the largest values.
                    var row = ASE_ROW.matcher(line);
                    if (row.find()) {
                        qualityHandles.add(Integer.parseInt(row.group(1)));
                        earSides.add(side != null ? side : "mono");
                        // Timings take the largest value over all sink ASEs; retransmissions
                        // starts at -1, so it stays -1 when no row matched.
                        sduOctets = Math.max(sduOctets, Integer.parseInt(row.group(2)));
                        transportLatencyMs = Math.max(transportLatencyMs,
                                Integer.parseInt(row.group(3)));
                        retransmissions = Math.max(retransmissions, Integer.parseInt(row.group(4)));
                    }
                }
            }
        }

        // Removes reports more than REPORT_MAX_AGE_SECONDS from the dump time in either direction:
        // a report at 12:00:00 is dropped by a dump at 12:00:21 but kept at 12:00:20.
        qualityReports.values().removeIf(report -> now == null
                || Math.abs(Duration.between(report.time(), now).getSeconds())
                > REPORT_MAX_AGE_SECONDS);
        var scene = new Scene(coexistProperty, inGame);
        var requirements = new Requirements(dualModeProperty, powerSaver,
                Map.copyOf(modulePrerequisites), List.copyOf(lowLatencyApps));

        boolean leStreaming = "STREAMING".equals(leState);
        // A2DP wins only with an active A2DP device, LE Audio not streaming, and either media
        // playing or a last activation of A2dp. With both devices active, LE state not STREAMING
        // and mIsPlaying true, the A2DP route is chosen.
        boolean a2dpActive = a2dpDevice != null && !leStreaming
                && (playing || "A2dp".equals(activeProfile));
        if (leDevice != null && !a2dpActive) {
            var ears = new ArrayList<Ear>(qualityHandles.size());
            for (int index = 0; index < qualityHandles.size(); index++) {
                var latest = qualityReports.get(qualityHandles.get(index));
                ears.add(latest == null ? new Ear(earSides.get(index), 0, 0, 0)
                        : new Ear(earSides.get(index), latest.rssi(), latest.sent(),
                        latest.flushed()));
            }
            // Sorted by side name, so left comes before mono and mono before right; the sort is
            // stable, so equal sides keep dump order.
            ears.sort((left, right) -> left.side().compareTo(right.side()));
            // Only an LC3 stream config yields a codec name; any other leaves it null.
            String codec = streamConfig != null && streamConfig.contains("Lc3") ? "LC3" : null;
            int rate = 0;
            if (streamConfig != null) {
                var sampleRate = SAMPLE_RATE.matcher(streamConfig);
                rate = sampleRate.find() ? Integer.parseInt(sampleRate.group(1)) * 1000 : 0;
            }
            return new Snapshot(Access.GRANTED, Route.LE_AUDIO, leDevice, leStreaming, scenario,
                    codec, rate, 0, frameUs, sduOctets,
                    transportLatencyMs, retransmissions, presentationDelayUs, ears, reconnect,
                    scene, requirements);
        }
        if (a2dpDevice != null) {
            int rate = 0;
            int bits = 0;
            // With no Config line nothing matches and rate and bits stay 0; "Rate=48000 Bits=16"
            // yields 48000 and 16.
            var values = A2DP_CONFIG.matcher(config != null ? config : "");
            if (values.find()) {
                rate = Integer.parseInt(values.group(1));
                bits = Integer.parseInt(values.group(2));
            }
            return new Snapshot(Access.GRANTED, Route.A2DP, a2dpDevice, playing, scenario, codecType,
                    rate, bits, 0, 0, 0, -1, 0, List.of(), reconnect, scene, requirements);
        }
        return Snapshot.idle(Access.GRANTED, reconnect, scene, requirements);
    }

    /**
     * Returns null for any text not in MM-dd HH:mm:ss form.
     */
    private static LocalDateTime reportTime(String value) {
        try {
            return LocalDateTime.parse("2000-" + value, REPORT_TIME);
        } catch (DateTimeParseException ignored) {
            return null;
        }
    }

    private static String firstWord(String value) {
        var trimmed = value.trim();
        int separator = trimmed.indexOf(' ');
        return separator >= 0 ? trimmed.substring(0, separator) : trimmed;
    }

    /**
     * First run of digits, ignoring any sign, or 0 when there is none.
     */
    private static int number(String value) {
        var match = NUMBER.matcher(value);
        return match.find() ? Integer.parseInt(match.group(1)) : 0;
    }

    /**
     * Wraps one long-lived su process that reads scripts on stdin and whose merged stdout and
     * stderr are read line by line; calls must not overlap, which holds because only the worker
     * thread uses it.
     */
    private static final class RootShell implements Closeable {
        private final Process process;
        private final BufferedWriter input;
        private final BufferedReader output;
        private int sequence;

        private RootShell(Process process) {
            this.process = process;
            input = new BufferedWriter(new OutputStreamWriter(
                    process.getOutputStream(), StandardCharsets.UTF_8));
            output = new BufferedReader(new InputStreamReader(
                    process.getInputStream(), StandardCharsets.UTF_8));
        }

        /**
         * Root is confirmed only when id -u prints a line that is exactly 0; on any failure the
         * process is destroyed before the exception is rethrown.
         */
        static RootShell open() throws IOException {
            var shell = new RootShell(new ProcessBuilder("su").redirectErrorStream(true).start());
            try {
                if (!shell.run("id -u").contains("0")) {
                    throw new IOException("Root access was not granted");
                }
                return shell;
            } catch (IOException e) {
                shell.close();
                throw e;
            }
        }

        /**
         * Blocks until the script finishes and its marker is echoed; if the shell exits first, end
         * of stream raises IOException.
         */
        List<String> run(String script) throws IOException {
            // The counter makes each marker distinct; the third call waits for __ENCORE_DONE_3__.
            var marker = "__ENCORE_DONE_" + (++sequence) + "__";
            input.write(script);
            input.write("\necho " + marker + "\n");
            input.flush();
            var lines = new ArrayList<String>();
            while (true) {
                var line = output.readLine();
                if (line == null) {
                    throw new IOException("Root shell closed");
                }
                if (line.equals(marker)) {
                    return lines;
                }
                lines.add(line);
            }
        }

        @Override
        public void close() {
            process.destroy();
        }
    }

    /**
     * Marks a failure to obtain root; as an IOException it passes through the same throws clauses,
     * and callers catch it before the general case.
     */
    private static final class RootDeniedException extends IOException {}
}
