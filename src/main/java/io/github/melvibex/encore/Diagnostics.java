/*
 * Parses the output of a root shell script (CHECK_SCRIPT or EXPORT_SCRIPT, passed in as
 * LinkMonitor.RootOutput) into sections marked by "=== name ===" lines, and turns them into a
 * sorted list of localized Check rows plus extra text and binary files. evaluate reads props,
 * settings, the module list and the module's dumpsys lines, and combines them with the caller's
 * Environment record. It yields environment, prerequisite, connection and conflict rows; without
 * root it stops after the environment rows. write then packs a summary and those files into a ZIP
 * and sends every text member through redact. The only instance state is the Context used to
 * resolve string resources.
 */
package io.github.melvibex.encore;

import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Read-only root diagnostics and export.
 *
 * <p>This class only observes state and writes the collected results into a ZIP stream.
 */
final class Diagnostics {
    /**
     * Declaration order matters: evaluate sorts checks by this enum's ordinal, so ENVIRONMENT rows
     * come first and CONFLICTS rows last.
     */
    enum Group { ENVIRONMENT, PREREQUISITES, CONNECTION, CONFLICTS }

    enum Level { OK, INFO, WARN, FAIL }

    /**
     * Only UP_TO_DATE and STALE count as loaded: they alone get an OK row from lsposedCheck and
     * unlock the module version and feature rows in evaluate.
     */
    enum Lsposed { NO_SERVICE, NO_SCOPE, NOT_LOADED, UP_TO_DATE, STALE, RELOADING, FAILED, ERROR }

    /**
     * The section names echoed here are the map keys evaluate reads ("props", "settings",
     * "modules", "x4lc3", "encore", "live"), so renaming a header means renaming its lookup too.
     * The modules loop prints one "id|version|state" line per module, and "remove" wins over
     * "disabled" because it is tested last. The three closing echo lines end up inside the "live"
     * section because no header follows them.
     */
    static final String CHECK_SCRIPT = """
        echo '=== props ==='
        for p in persist.sys.bt.leacoexist persist.sys.bt.coexist_optimization persist.bluetooth.real.gamemode debug.leafx.force_game; do echo "$p=$(getprop $p)"; done
        echo '=== settings ==='
        for k in bluetooth_on low_power debug_gamemode_value debug_gamemode_savegame oplus_games_low_latency_state; do echo "$k=$(settings get global $k)"; done
        echo '=== modules ==='
        for m in /data/adb/modules/*; do [ -f "$m/module.prop" ] || continue; s=enabled; [ -f "$m/disable" ] && s=disabled; [ -f "$m/remove" ] && s=remove; echo "$(sed -n 's/^id=//p' "$m/module.prop")|$(sed -n 's/^version=//p' "$m/module.prop")|$s"; done
        echo '=== x4lc3 ==='
        cat /data/adb/enco_x4_lc3/state 2>/dev/null
        echo '=== encore ==='
        dumpsys bluetooth_manager | tr -d '\\000' | grep '^  Encore' | grep -v '^  Encore event:'
        echo '=== live ==='
        date '+%m-%d %H:%M:%S'
        dumpsys bluetooth_manager | grep -E '^  (A2DP|HFP|HA|LE Audio|LE HA):$|^    Active: |Current scenario:|Group \\(gID\\)|== Inactive Groups|Current state: |Configuration context type:|Stream config:|Presentation delay for playback|Device \\[|Audio Locations:|^[[:space:]]+[0-9]+[[:space:]]+true[[:space:]]+sink|Monitoring, Handle: 0x[0-9a-f]+, ISO|SDU Interval:|Current Codec:|^A2DP .* State:$|^  Config: Rate=|mIsPlaying:|^  Encore reconnect: |^ IsInCall: .*IsInGame: |handle(A2dp|LeAudio)ActiveDeviceChanged: |^  Encore (prerequisites|low latency apps): '
        echo "Encore coexist property: [$(getprop persist.sys.bt.coexist_optimization)]"
        echo "Encore dual mode property: [$(getprop persist.sys.bt.leacoexist)]"
        echo "Encore power saver: [$(settings get global low_power)]"
        """;

    /**
     * Feature values that begin with this prefix mark a missing feature, and featureCheck shows
     * the rest of the value after it.
     */
    private static final String MISSING = "missing:";
    /**
     * Matched with startsWith against raw dumpsys lines, so the two leading spaces are part of the
     * prefix; HOOKS below works the same way.
     */
    private static final String FEATURES = "  Encore features: ";
    private static final String HOOKS = "  Encore hooks: ";
    /**
     * sections() treats a line as a header only when it starts with this prefix and also ends with
     * " ===".
     */
    private static final String SECTION = "=== ";
    private static final String FILE_PREFIX = "file:";
    /**
     * Used as keys into the map built by modules(), which holds the id lines read from each
     * module.prop.
     */
    private static final String X4_MODULE = "enco_x4_lc3";
    private static final String FILTER_MODULE = "lea_native_filter";

    /**
     * Group 1 lazily takes everything after "decision=" up to the first ", failure=", and group 2
     * takes the rest of the line. For example, "decision=le audio, failure=null" gives "le audio"
     * and "null".
     */
    private static final Pattern DECISION = Pattern.compile("decision=(.*?), failure=(.*)$");

    private static String debugExportScript() {
        var script = new StringBuilder();
        script.append("echo '=== file:firmware.txt ==='\n");
        script.append("for p in ro.build.display.id ro.build.display.full_id ro.build.version.ota")
                .append(" ro.build.version.incremental ro.build.fingerprint ro.product.model ro.product.name")
                .append(" ro.oplus.os_type ro.build.version.release ro.build.version.security_patch;")
                .append(" do echo \"$p=$(getprop $p)\"; done\n");
        script.append("sha256sum ").append(BLUETOOTH_APK);
        for (var file : FIRMWARE_FILES) script.append(' ').append(file);
        script.append(" 2>&1\n");
        script.append("ls -l ").append(BLUETOOTH_APK).append(" 2>&1\n");
        for (var file : FIRMWARE_FILES) {
            script.append("echo '=== ").append(BINARY_PREFIX).append("firmware/")
                  .append(file.substring(file.lastIndexOf('/') + 1)).append(" ==='\n");
            script.append("base64 ").append(file).append(" 2>/dev/null\n");
        }
        return script.toString();
    }

    private static final List<String> FIRMWARE_FILES = List.of(
            "/system_ext/framework/oplus_bluetooth_common_ext.jar",
            "/system_ext/framework/soc_bluetooth_ext.jar");

    private static final String BLUETOOTH_APK = "/system/app/Bluetooth/Bluetooth.apk";

    /**
     * Marks sections whose base64 body is decoded into a binary archive member. Base64 lines only
     * contain [A-Za-z0-9+/=], so no encoded line can collide with a section header.
     */
    private static final String BINARY_PREFIX = "b64:";

    /** The check script plus whole-output sections that become files in the export archive. */
    static final String EXPORT_SCRIPT = CHECK_SCRIPT
        + """
        echo '=== file:properties.txt ==='
        getprop | grep -i -E 'blue|bt\\.|leaudio|le_audio|gamemode|leafx|ro\\.build\\.display|ro\\.product\\.model'
        echo '=== file:bluetooth_manager.txt ==='
        dumpsys bluetooth_manager | tr -d '\\000'
        echo '=== file:audio.txt ==='
        dumpsys audio | grep -a -E 'AudioPlaybackConfiguration|state:started' | head -n 60
        dumpsys media.audio_flinger
        echo '=== file:enco_x4_lc3.txt ==='
        if [ -f /data/adb/modules/enco_x4_lc3/x4lc3.sh ]; then timeout 15 sh /data/adb/modules/enco_x4_lc3/x4lc3.sh status; echo; echo '--- x4lc3.log'; tail -n 200 /data/adb/enco_x4_lc3/x4lc3.log; else echo 'not installed'; fi
        echo '=== file:lea_native_filter.txt ==='
        cat /data/adb/modules/lea_native_filter/module.prop /data/adb/modules/lea_native_filter/state/applied.conf 2>/dev/null || echo 'not installed'
        echo '=== file:lsposed.log ==='
        for f in /data/adb/lspd/log/modules_*.log; do grep -a -E 'Encore|io\\.github\\.melvibex' "$f" | tail -n 400; done
        echo '=== file:logcat.txt ==='
        logcat -d -b main,system,crash -v threadtime | grep -a -E 'Encore|LeAudio|le_audio|BluetoothLowLatency|OPLUS_LE_A2DP|ActiveDeviceManager|AndroidRuntime' | tail -n 3000
        """;

    /**
     * Used only to resolve string resources through string(), so one instance can serve several
     * evaluate calls.
     */
    private final Context context;

    Diagnostics(Context context) {
        this.context = context;
    }

    /**
     * Splits the output into sections once and builds every row from them plus environment; the
     * returned Result also carries the files that write archives. Missing sections are tolerated:
     * keyValues and modules return empty maps for null, and the "encore" lines default to an empty
     * list.
     */
    Result evaluate(LinkMonitor.RootOutput output, Environment environment) {
        var sections = sections(output.lines());
        var props = keyValues(sections.get("props"));
        var settings = keyValues(sections.get("settings"));
        var modules = modules(sections.get("modules"));
        // Only GRANTED counts as root; every other access value is treated as denied.
        var root = output.access() == LinkMonitor.Access.GRANTED;
        var logs = sections.getOrDefault("encore", List.of());

        var checks = new ArrayList<Check>();
        add(checks, Group.ENVIRONMENT, Level.INFO, R.string.diag_firmware, Build.DISPLAY);
        add(checks, Group.ENVIRONMENT, root ? Level.OK : Level.FAIL,
                R.string.diag_root, string(root ? R.string.diag_root_ok : R.string.diag_root_denied));
        checks.add(lsposedCheck(environment));
        // Module version and feature lines are only checked while LSPosed reports the module as loaded.
        if (environment.lsposed() == Lsposed.UP_TO_DATE || environment.lsposed() == Lsposed.STALE) {
            checks.add(moduleCheck(environment, logs, root));
            var features = featureCheck(logs);
            if (features != null) checks.add(features);
        }
        // The list is not sorted on this path, but it holds only ENVIRONMENT rows at this point,
        // so its order already matches. No files are exported without root.
        if (!root) return new Result(checks, Map.of(), Map.of(), now(), LinkMonitor.Requirements.UNKNOWN);

        // Any value other than "1", including an absent key, is reported as Bluetooth off.
        var bluetoothOn = "1".equals(settings.get("bluetooth_on"));
        add(checks, Group.CONNECTION, bluetoothOn ? Level.OK : Level.FAIL,
                R.string.diag_bluetooth, string(bluetoothOn ? R.string.diag_on : R.string.diag_bluetooth_off));
        var liveLines = sections.get("live");
        // A missing "live" section leaves live null and requirements UNKNOWN, which is then passed
        // to Prerequisites.evaluate.
        var live = liveLines == null ? null
                : LinkMonitor.parse(liveLines, new HashMap<>());
        var requirements = live == null ? LinkMonitor.Requirements.UNKNOWN : live.requirements();
        checks.addAll(Prerequisites.evaluate(context, requirements));
        var x4Live = live != null && live.device() != null && live.device().contains("Enco X4");
        // Connection checks only use the live snapshot when it describes an Enco X4.
        checks.add(x4Check(x4Live ? live : null));
        // routeCheck gets true only when the matched live device is on A2DP, which turns a
        // decision with no failure into a stale warning.
        checks.add(routeCheck(environment, logs, x4Live && live.route() == LinkMonitor.Route.A2DP));

        // Either signal alone flags system game mode: debug_gamemode_value "0" together with the
        // property "true" still gives WARN.
        var systemGame = "1".equals(settings.get("debug_gamemode_value"))
                || "true".equals(props.get("persist.bluetooth.real.gamemode"));
        add(checks, Group.CONFLICTS, systemGame ? Level.WARN : Level.OK,
                R.string.diag_system_game, string(systemGame ? R.string.diag_system_game_on : R.string.diag_off));

        // The x4lc3 module is only flagged when it is enabled and its state reports "on".
        var x4Module = modules.get(X4_MODULE);
        if (x4Module != null) {
            var x4Active = sections.getOrDefault("x4lc3", List.of());
            // x4Module[1] is the state column ("enabled", "disabled" or "remove") and x4Module[0]
            // is the version. A module marked for removal gets the disabled text.
            var running = "enabled".equals(x4Module[1]) && !x4Active.isEmpty()
                    && "on".equals(x4Active.get(0).trim());
            var x4Level = running ? Level.WARN : Level.INFO;
            var x4Detail = running ? string(R.string.diag_x4_module_on, x4Module[0])
                    : string("enabled".equals(x4Module[1]) ? R.string.diag_x4_module_off : R.string.diag_module_disabled, x4Module[0]);
            add(checks, Group.CONFLICTS, x4Level, R.string.diag_x4_module, x4Detail);
        }

        var filterModule = modules.get(FILTER_MODULE);
        if (filterModule != null) {
            // The force-game property alone decides WARN, whether or not the filter module itself
            // is enabled.
            var forceGame = "1".equals(props.get("debug.leafx.force_game"));
            var filterLevel = forceGame ? Level.WARN : Level.INFO;
            var forceDetail = forceGame
                    ? string(R.string.diag_filter_forced, filterModule[0])
                    : string("enabled".equals(filterModule[1]) ? R.string.diag_filter_on : R.string.diag_module_disabled, filterModule[0]);
            add(checks, Group.CONFLICTS, filterLevel, R.string.diag_filter, forceDetail);
        }

        // Only the literal "false" selects content-based scenes; an empty or absent property shows
        // the default text.
        var scene = string("false".equals(props.get("persist.sys.bt.coexist_optimization"))
                ? R.string.diag_scene_by_content : R.string.diag_scene_default);
        if ("game".equals(environment.sceneLock())) {
            scene += " \u00b7 " + string(R.string.scene_lock_game);
        }
        add(checks, Group.CONFLICTS, Level.INFO, R.string.diag_scene, scene);

        // Linked maps keep script order, so archive members appear in the order the script printed
        // their sections.
        var files = new LinkedHashMap<String, String>();
        var binaries = new LinkedHashMap<String, byte[]>();
        for (var entry : sections.entrySet()) {
            if (entry.getKey().startsWith(FILE_PREFIX)) {
                // Text sections are rejoined with "\n", so a trailing newline in the original
                // output is not kept.
                files.put(entry.getKey().substring(FILE_PREFIX.length()), String.join("\n", entry.getValue()));
            } else if (entry.getKey().startsWith(BINARY_PREFIX) && !entry.getValue().isEmpty()) {
                try {
                    // base64 output spans many lines and the basic Base64 decoder rejects line
                    // breaks, so the lines are concatenated with no separator before decoding.
                    var encoded = String.join("", entry.getValue()).trim();
                    binaries.put(entry.getKey().substring(BINARY_PREFIX.length()),
                            Base64.getDecoder().decode(encoded));
                } catch (IllegalArgumentException e) {
                    // A decode failure becomes a text member named after the binary with
                    // ".error.txt" appended, so the rest of the export still completes.
                    files.put(entry.getKey().substring(BINARY_PREFIX.length()) + ".error.txt",
                            "Could not decode: " + e.getMessage());
                }
            }
        }
        // List.sort is stable, so within a group the rows keep the order in which they were added
        // above.
        checks.sort(Comparator.comparing(Check::group));
        return new Result(checks, files, binaries, now(), requirements);
    }

    /**
     * Members go in a fixed order: summary.txt, then the text files, then the binaries.
     * ZipOutputStream throws on a repeated entry name, so a text file and a binary with the same
     * name would abort the export. Closing the zip in try-with-resources also closes output.
     */
    void write(OutputStream output, Result result, Environment environment, LinkMonitor.Snapshot snapshot) throws IOException {
        try (var zip = new ZipOutputStream(output)) {
            entry(zip, "summary.txt", summary(result, environment, snapshot));
            for (var file : result.files().entrySet()) entry(zip, file.getKey(), file.getValue());
            // Binary members are written as-is, without the text redaction.
            for (var binary : result.binaries().entrySet()) {
                zip.putNextEntry(new ZipEntry(binary.getKey()));
                zip.write(binary.getValue());
                zip.closeEntry();
            }
        }
    }

    /**
     * Uses the local clock at call time rather than Result.time, so the name can differ from the
     * "Collected" line by the gap between evaluate and export.
     */
    static String fileName() {
        return "encore-diag-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")) + ".zip";
    }

    /**
     * Header lines come from Build, environment and snapshot.summary(), followed by one "[LEVEL]
     * title: detail" line per check in sorted order. Hints and fixes are not written. The text is
     * redacted later by entry.
     */
    private String summary(Result result, Environment environment, LinkMonitor.Snapshot snapshot) {
        var text = new StringBuilder();
        text.append("Encore ").append(environment.appVersion()).append('\n')
            .append("Collected: ").append(result.time()).append('\n')
            .append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
            .append(" \u00b7 Android ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")\n")
            .append("Firmware: ").append(Build.DISPLAY).append('\n')
            .append("LSPosed: ").append(environment.lsposed()).append(" pid=").append(environment.pid()).append('\n')
            .append("Settings: route=").append(environment.routeEnabled())
            .append(" gameVnd=").append(environment.gameVnd())
            .append(" sceneLock=").append(environment.sceneLock()).append('\n')
            .append("Live: ").append(snapshot.summary()).append("\n\n");
        for (var check : result.checks())
            text.append('[').append(check.level()).append("] ").append(check.title()).append(": ").append(check.detail()).append('\n');
        return text.toString();
    }

    private Check lsposedCheck(Environment environment) {
        // A switch expression over an enum with no default must cover every constant, so adding a
        // Lsposed value will not compile until a case is added here.
        return switch (environment.lsposed()) {
            case NO_SERVICE -> check(Group.ENVIRONMENT, Level.FAIL, R.string.diag_lsposed, R.string.module_waiting);
            case NO_SCOPE -> check(Group.ENVIRONMENT, Level.FAIL, R.string.diag_lsposed, R.string.module_scope);
            case NOT_LOADED -> check(Group.ENVIRONMENT, Level.FAIL, R.string.diag_lsposed, R.string.module_not_loaded);
            case RELOADING -> check(Group.ENVIRONMENT, Level.INFO, R.string.diag_lsposed, R.string.module_reloading);
            case FAILED -> check(Group.ENVIRONMENT, Level.FAIL, R.string.diag_lsposed, R.string.module_failed);
            case ERROR -> check(Group.ENVIRONMENT, Level.FAIL, R.string.diag_lsposed, R.string.module_error);
            case UP_TO_DATE, STALE -> check(Group.ENVIRONMENT, Level.OK, R.string.diag_lsposed, R.string.diag_lsposed_ok);
        };
    }

    /**
     * When several "  Encore version: " lines exist, the last one wins. If none is found, a
     * non-empty log under root shows the diag_version_old text and anything else shows
     * value_missing. STALE gives WARN with the short module_stale text when the versions match,
     * and both versions otherwise.
     */
    private Check moduleCheck(Environment environment, List<String> lines, boolean root) {
        String logVersion = null;
        for (var line : lines) {
            if (line.startsWith("  Encore version: ")) logVersion = line.substring("  Encore version: ".length()).trim();
        }
        if (logVersion == null) logVersion = root && !lines.isEmpty() ? string(R.string.diag_version_old) : string(R.string.value_missing);
        if (environment.lsposed() == Lsposed.STALE) {
            var detail = logVersion.equals(environment.appVersion())
                    ? string(R.string.module_stale)
                    : string(R.string.diag_module_stale, logVersion, environment.appVersion());
            // Strips one trailing U+3002 character from the detail text.
            return new Check(Group.ENVIRONMENT, Level.WARN, string(R.string.diag_module), detail.replaceAll("\u3002$", ""));
        }
        return new Check(Group.ENVIRONMENT, Level.OK, string(R.string.diag_module),
                string(R.string.diag_module_running, logVersion, environment.pid()));
    }

    /**
     * Returns null when no feature tokens were logged, and evaluate then adds no row. Tokens from
     * several lines merge, and later lines override earlier keys.
     */
    private Check featureCheck(List<String> lines) {
        var features = new LinkedHashMap<String, String>();
        var hooks = new LinkedHashMap<String, String>();
        for (var line : lines) {
            if (line.startsWith(FEATURES)) features.putAll(tokens(line.substring(FEATURES.length())));
            else if (line.startsWith(HOOKS)) hooks.putAll(tokens(line.substring(HOOKS.length())));
        }
        if (features.isEmpty()) return null;

        var activeHooks = hooks.get("active");
        var hookDetail = activeHooks == null ? "" : string(R.string.diag_features_hooks, activeHooks);
        // route and dualMode are required; any other missing feature only yields a partial warning.
        for (var required : List.of("route", "dualMode")) {
            var status = features.getOrDefault(required, "pending");
            if (status.startsWith(MISSING)) {
                return new Check(Group.ENVIRONMENT, Level.FAIL, string(R.string.diag_features),
                        string(R.string.diag_features_required, status.substring(MISSING.length())),
                        string(R.string.diag_features_hint), null);
            }
        }
        var partial = new ArrayList<String>();
        var pending = false;
        // Only the six listed keys can add to partial, so a missing feature with any other key is
        // ignored. Any key whose value is exactly "pending" still sets pending, including route
        // and dualMode.
        for (var feature : features.entrySet()) {
            int label = switch (feature.getKey()) {
                case "leOnly" -> R.string.feature_le_only;
                case "wear" -> R.string.feature_wear;
                case "connectLe" -> R.string.feature_connect_le;
                case "whitelist" -> R.string.feature_whitelist;
                case "gameExit" -> R.string.feature_game_exit;
                case "gameVnd" -> R.string.feature_game_vnd;
                default -> 0;
            };
            if (feature.getValue().startsWith(MISSING) && label != 0) partial.add(string(label));
            pending |= "pending".equals(feature.getValue());
        }
        // Partial takes priority over pending: WARN is returned even while other features are
        // still pending.
        if (!partial.isEmpty()) {
            return new Check(Group.ENVIRONMENT, Level.WARN, string(R.string.diag_features),
                    string(R.string.diag_features_partial, String.join("\u3001", partial)) + hookDetail,
                    string(R.string.diag_features_hint), null);
        }
        return new Check(Group.ENVIRONMENT, pending ? Level.INFO : Level.OK, string(R.string.diag_features),
                string(pending ? R.string.diag_features_pending : R.string.diag_features_ok) + hookDetail);
    }

    /**
     * Splits on single spaces, so doubled spaces give empty tokens, which are dropped along with
     * tokens that have no '=' or start with '='. Only the first '=' separates, so "a=b=c" maps a
     * to "b=c", and a repeated key keeps its last value.
     */
    private static Map<String, String> tokens(String text) {
        var values = new LinkedHashMap<String, String>();
        for (var token : text.trim().split(" ")) {
            var separator = token.indexOf('=');
            if (separator > 0) values.put(token.substring(0, separator), token.substring(separator + 1));
        }
        return values;
    }

    /**
     * Null means no matching live device and gives an INFO row. LE_AUDIO gives OK with the
     * scenario; every other route gives WARN with the codec. A null scenario or codec is shown as
     * value_missing.
     */
    private Check x4Check(LinkMonitor.Snapshot live) {
        if (live == null) return check(Group.CONNECTION, Level.INFO, R.string.diag_x4, R.string.diag_x4_none);
        var state = string(live.streaming() ? R.string.hero_playing : R.string.hero_standby);
        return live.route() == LinkMonitor.Route.LE_AUDIO
                ? new Check(Group.CONNECTION, Level.OK, string(R.string.diag_x4),
                string(R.string.diag_x4_le, live.scenario() == null ? string(R.string.value_missing) : live.scenario(), state))
                : new Check(Group.CONNECTION, Level.WARN, string(R.string.diag_x4),
                string(R.string.diag_x4_a2dp, live.codec() == null ? string(R.string.value_missing) : live.codec(), state));
    }

    /**
     * Only the first "  Encore: " line that matches DECISION counts. A failure of "null" gives
     * INFO with the decision text, unless hasX4Live swaps it for the stale WARN. Any other failure
     * gives WARN with that text, e.g. "decision=le, failure=busy" shows "busy". With no matching
     * line the result is INFO unknown.
     */
    private Check routeCheck(Environment environment, List<String> lines, boolean hasX4Live) {
        if (!environment.routeEnabled()) return check(Group.CONNECTION, Level.INFO, R.string.diag_route, R.string.diag_route_off);
        for (var line : lines) {
            if (!line.startsWith("  Encore: ")) continue;
            var match = DECISION.matcher(line);
            if (!match.find()) continue;
            var none = "null".equals(match.group(2).trim());
            if (none && hasX4Live) return check(Group.CONNECTION, Level.WARN, R.string.diag_route, R.string.diag_route_stale);
            return new Check(Group.CONNECTION, none ? Level.INFO : Level.WARN, string(R.string.diag_route),
                    match.group(none ? 1 : 2).trim());
        }
        return check(Group.CONNECTION, Level.INFO, R.string.diag_route, R.string.diag_route_unknown);
    }

    /**
     * "=== props ===" yields the key "props". Lines before the first header are dropped, and a
     * header with no body maps to an empty list. A repeated header replaces the earlier body but
     * keeps its first position in map order. Any output line shaped like a header starts a new
     * section.
     */
    static Map<String, List<String>> sections(List<String> lines) {
        var sections = new LinkedHashMap<String, List<String>>();
        List<String> current = null;
        for (var line : lines) {
            if (line.startsWith(SECTION) && line.endsWith(" ===")) {
                current = new ArrayList<>();
                sections.put(line.substring(SECTION.length(), line.length() - 4).trim(), current);
            } else if (current != null) {
                current.add(line);
            }
        }
        return sections;
    }

    /**
     * Splits at the first '=' and skips lines with no '=' or a leading '='. The value is trimmed
     * but the key is not; "x=" maps x to "", and a repeated key keeps its last value.
     */
    private static Map<String, String> keyValues(List<String> lines) {
        var values = new HashMap<String, String>();
        if (lines == null) return values;
        for (var line : lines) {
            var separator = line.indexOf('=');
            if (separator > 0) values.put(line.substring(0, separator), line.substring(separator + 1).trim());
        }
        return values;
    }

    /**
     * Limit -1 keeps empty trailing fields, so "id|1.0|" still has three parts with an empty
     * state. Lines with any other field count or an empty id are skipped. For example,
     * "m|1.0|enabled" maps m to ["1.0", "enabled"].
     */
    private static Map<String, String[]> modules(List<String> lines) {
        var values = new HashMap<String, String[]>();
        if (lines == null) return values;
        for (var line : lines) {
            var parts = line.split("\\|", -1);
            if (parts.length == 3 && !parts[0].isEmpty()) values.put(parts[0], new String[] {parts[1], parts[2]});
        }
        return values;
    }

    /**
     * Every text member, summary included, passes through redact and is written as UTF-8.
     */
    private static void entry(ZipOutputStream zip, String name, String value) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(redact(value).getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    /**
     * MAC addresses keep only their last two octets, e.g. "AA:BB:CC:DD:EE:FF" becomes
     * "XX:XX:XX:XX:EE:FF". Preference keys ending in 64 lowercase hex digits are replaced whole.
     */
    static String redact(String value) {
        var redactedMac = FULL_MAC.matcher(value).replaceAll("XX:XX:XX:XX:$1");
        return PREFERENCE_KEY.matcher(redactedMac).replaceAll("[redacted preference key]");
    }

    private static final Pattern FULL_MAC = Pattern.compile("\\b(?:[0-9A-Fa-f]{2}:){4}([0-9A-Fa-f]{2}:[0-9A-Fa-f]{2})\\b");
    private static final Pattern PREFERENCE_KEY = Pattern.compile(RouteSettings.PREFERENCE_KEY_PATTERN);

    /**
     * Local wall-clock time; becomes Result.time and the summary's "Collected" line.
     */
    private static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    /**
     * Resolves only the title; the caller passes detail as a ready string. Hint and fix stay null.
     */
    private void add(List<Check> checks, Group group, Level level, int title, String detail) {
        checks.add(new Check(group, level, string(title), detail));
    }

    /**
     * Resolves both title and detail from resource ids; hint and fix stay null.
     */
    private Check check(Group group, Level level, int title, int detail) {
        return new Check(group, level, string(title), string(detail));
    }

    /**
     * Passes args through as format arguments for the resource string.
     */
    private String string(int id, Object... args) {
        return context.getString(id, args);
    }

    /**
     * The short constructor leaves hint and fix null. In this class only featureCheck passes a
     * hint, and fix is always null here; rows from Prerequisites.evaluate may set their own.
     */
    record Check(Group group, Level level, String title, String detail, String hint, Prerequisites.Fix fix) {
        Check(Group group, Level level, String title, String detail) {
            this(group, level, title, detail, null, null);
        }
    }

    /**
     * Caller-supplied state that the shell output does not hold. appVersion is compared with the
     * logged version, routeEnabled gates routeCheck, sceneLock "game" extends the scene row, and
     * pid and gameVnd are only shown.
     */
    record Environment(String appVersion, Lsposed lsposed, int pid, boolean routeEnabled, boolean gameVnd,
                       String sceneLock) {}

    /**
     * requirements is UNKNOWN when root is denied or there is no "live" section; time is already
     * formatted text.
     */
    record Result(List<Check> checks, Map<String, String> files, Map<String, byte[]> binaries,
                  String time, LinkMonitor.Requirements requirements) {}
}
