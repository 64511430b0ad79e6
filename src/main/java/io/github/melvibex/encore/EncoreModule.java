/*
 * Hooks the Bluetooth stack process to move a pair of earbuds, matched by TARGET_NAME, from
 * classic A2DP onto its LE Audio group and to keep it there when vendor logic would fall back to
 * A2DP. onPackageReady resolves every required member through RouteHooks, then hooks the active
 * device manager, the A2DP, headset and LE Audio services and the LE native interface; the
 * manager's start hook adds the vendor hooks and queues the first check. Profile and activation
 * events call schedule, which debounces a reevaluate on the manager's looper; reevaluate requests
 * the LE group, records it as a pending route for the removal hooks and verifies it later. Remote
 * preferences switch routing, Game_Vnd, scene lock and LE-only pairing and trigger reconnects,
 * while feature states, trace results and a bounded event log are printed in the manager's dump.
 */
package io.github.melvibex.encore;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.Log;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.io.PrintWriter;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Entry point driven by the libxposed module callbacks; all hooking happens from onPackageReady,
 * and the module's own state is kept in the maps and counters below so that the Bluetooth dump can
 * report it.
 */
public final class EncoreModule extends XposedModule {
    private static final String VERSION = "0.8.0";
    private static final String TAG = "Encore";
    /**
     * Capacity of the events log; remember drops the oldest entry before appending once 80 entries
     * are held, so the dump shows at most the last 80 reports.
     */
    private static final int EVENT_LIMIT = 80;
    private static final String BLUETOOTH_PACKAGE = "com.android.bluetooth";
    /**
     * Devices are recognised only by their remote name from getName(), never by address, so every
     * routing, wear, whitelist and reconnect decision ignores a device whose name differs from
     * this exact string.
     */
    private static final String TARGET_NAME = "OPPO Enco X4";
    /**
     * UUID that the LE-only pairing hook must find in the device's advertised UUID list before it
     * changes the profile priorities.
     */
    private static final ParcelUuid LE_AUDIO_UUID = ParcelUuid.fromString(
            "0000184E-0000-1000-8000-00805F9B34FB");
    /**
     * Sentinel group id used both for getActiveGroupId results and for lastRequestedGroup; a value
     * of -1 means no group is active or requested.
     */
    private static final int INVALID_GROUP = -1;
    /**
     * Reason code passed to disconnectAllEnabledProfiles for each matching device when a reconnect
     * request starts.
     */
    private static final int USER_DISCONNECT_REASON = 1111;
    /**
     * Delay after an accepted LE request before verifyActiveGroup checks that the group really
     * became active.
     */
    private static final long VERIFY_DELAY_MS = 1_500;
    /**
     * canKeepRoute only lets a startup fallback be suppressed while the pending route is at most
     * this old.
     */
    private static final long STARTUP_FALLBACK_WINDOW_MS = 3_000;
    /**
     * Used only by traceActiveChange to label an A2DP switch that follows an LE Audio loss as a
     * fallback.
     */
    private static final long FALLBACK_WINDOW_MS = 10_000;
    /**
     * Debounce delay for schedule: route events arriving within this time collapse into one
     * reevaluate.
     */
    private static final long ROUTE_SETTLE_MS = 250;
    /**
     * How long a route dropped during HFP setup stays eligible for an automatic re-request of the
     * same group.
     */
    private static final long HFP_RETRY_WINDOW_MS = 8_000;
    /**
     * How long deferA2dp holds the target's A2DP activation before finishDirectRoute decides
     * whether to replay it.
     */
    private static final long DIRECT_ROUTE_WAIT_MS = 5_000;
    /**
     * After a game low latency exit, reevaluate postpones a new LE request until this much time
     * has passed since lowLatencyExitAt.
     */
    private static final long LOW_LATENCY_EXIT_SETTLE_MS = 2_000;
    /**
     * Length of the window in which keepLeThroughGameExit refuses an LE deactivation after the low
     * latency exit hook ran.
     */
    private static final long GAME_EXIT_KEEP_LE_MS = 3_000;
    /**
     * A Game_Vnd request made before an LE lead exists is released after this delay unless a lead
     * has claimed it.
     */
    private static final long WALT_PREPARE_TIMEOUT_MS = 12_000;
    /**
     * Reconnect polls every 400 ms; disconnection is awaited for up to 6 s, after which connecting
     * starts anyway, and connection for up to 15 s before TIMEOUT is reported.
     */
    private static final long RECONNECT_POLL_MS = 400;
    private static final long RECONNECT_DISCONNECT_TIMEOUT_MS = 6_000;
    private static final long RECONNECT_CONNECT_TIMEOUT_MS = 15_000;
    /**
     * Vendor class names are loaded through the class loader of the manager's extension object
     * rather than the Bluetooth package loader, since the installers take the loader from that
     * object.
     */
    private static final String ADM_EXT =
            "com.oplus.bluetooth.btservice.OplusActiveDeviceManagerExtImpl";
    private static final String DUAL_MODE_MANAGER =
            "com.oplus.bluetooth.btservice.OplusDualModeManagerImpl";
    private static final String WEAR_CHECK =
            "com.oplus.bluetooth.feature.wearcheck.OplusBluetoothWearCheck";
    private static final String WEAR_CHECK_TYPE =
            "com.oplus.bluetooth.common.interfaces.IOplusBluetoothWearCheck";
    private static final String LOW_LATENCY_SERVICE =
            "com.oplus.bluetooth.feature.lowlatency.BluetoothLowLatencyService";
    private static final String LOW_LATENCY_STATE_MACHINE =
            "com.oplus.bluetooth.feature.lowlatency.BluetoothLowLatencyStateMachine";
    private static final String LE_AUDIO_POLICY_EXT =
            "com.oplus.bluetooth.leaudio.OplusLeAudioPhonePolicyExt";
    /**
     * Action of the broadcast that applyGameCodecConfig sends to switch the LE codec configuration
     * between its game and media variants.
     */
    private static final String QTI_UPDATE_CODEC_CONFIG =
            "qti.intent.bluetooth.action.UPDATE_CODEC_CONFIG";

    /**
     * Guarded by its own monitor in remember and dumpEvents; oldest entries sit at the head.
     */
    private final ArrayDeque<String> events = new ArrayDeque<>();
    /**
     * Insertion order is kept, so the dump lists features in constructor order; values are
     * pending, ok or missing:<first word of the failure>.
     */
    private final Map<String, String> features = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Filled only by traceCalls, one ok or missing entry per traced method name.
     */
    private final Map<String, String> traces = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Every handle created by install is added here; hookLine reports its size and release removes
     * handles again, while trace hooks are counted separately in traceHooks.
     */
    private final Set<XposedInterface.HookHandle> hooks = ConcurrentHashMap.newKeySet();
    private final AtomicInteger traceHooks = new AtomicInteger();
    /**
     * Set in onModuleLoaded; onPackageReady does nothing unless the module was loaded into the
     * Bluetooth process itself.
     */
    private boolean bluetoothProcess;
    /**
     * Read and written only inside the synchronized onPackageReady; set on success and on failure
     * alike, so installation is attempted only once per process.
     */
    private boolean installed;

    /**
     * Seeds each feature with pending so the dump shows features whose installer never ran, such
     * as the vendor hooks that wait for the manager's start call.
     */
    public EncoreModule() {
        for (String feature : List.of("route", "dualMode", "wear", "whitelist",
                "gameExit", "gameVnd", "leOnly", "connectLe")) {
            features.put(feature, "pending");
        }
    }

    @Override
    public void onModuleLoaded(XposedModuleInterface.ModuleLoadedParam param) {
        bluetoothProcess = BLUETOOTH_PACKAGE.equals(param.getProcessName());
        report(Log.INFO, "v" + VERSION + " loaded in " + param.getProcessName());
    }

    @Override
    public void onPackageLoaded(XposedModuleInterface.PackageLoadedParam param) {
        if (BLUETOOTH_PACKAGE.equals(param.getPackageName())) {
            report(Log.INFO, "Bluetooth package loaded (first=" + param.isFirstPackage() + ")");
        }
    }

    @Override
    public synchronized void onPackageReady(XposedModuleInterface.PackageReadyParam param) {
        // Guard: Bluetooth process, Bluetooth package and not yet installed; a second ready
        // callback for the same package returns here.
        if (!bluetoothProcess
                || !BLUETOOTH_PACKAGE.equals(param.getPackageName())
                || installed) {
            return;
        }

        report(Log.INFO, "Bluetooth package ready (first=" + param.isFirstPackage() + ")");

        try {
            // The constructor throws a ReflectiveOperationException if any required class, method
            // or field is missing, which lands in the outer catch and leaves only the status dump
            // hook.
            RouteHooks hooks = new RouteHooks(param.getClassLoader());
            // Collects each handle as it is created so a failure part way through can unhook the
            // ones already in place.
            List<XposedInterface.HookHandle> installedHooks = new ArrayList<>();
            try {
                // Runs after the manager's start so its handler, extension and adapter fields are
                // set; the manager instance is passed to every installer, which reads the
                // extension from it and skips work if it is still null.
                installedHooks.add(install(hooks.admStart, chain -> {
                    Object result = chain.proceed();
                    Object owner = chain.getThisObject();
                    // Each installer keeps its own installed flag, so a later start call only
                    // retries installers that returned early because the extension was null.
                    hooks.checkVendorFeatures(owner);
                    hooks.installWearCheckHooks(owner);
                    hooks.installWhitelistHooks(owner);
                    hooks.installGameExitHook(owner);
                    hooks.installLeOnlyHook(owner);
                    hooks.installConnectLeHooks(owner);
                    hooks.schedule(owner);
                    return result;
                }));
                // Prints the module's status before the original dump output.
                installedHooks.add(install(hooks.admDump, chain -> {
                    PrintWriter writer = (PrintWriter) chain.getArg(0);
                    writer.println("  Encore version: " + VERSION);
                    writer.println("  Encore features: " + featureLine());
                    writer.println("  Encore hooks: " + hookLine());
                    writer.println("  Encore: " + hooks.diagnostics());
                    writer.println("  Encore prerequisites: "
                            + hooks.prerequisites(chain.getThisObject()));
                    dumpEvents(writer);
                    return chain.proceed();
                }));
                // Arguments are profile and device; an LE Audio change updates the target's LE
                // flag and scene lock before either A2DP or LE changes queue a route check.
                installedHooks.add(install(hooks.profileActiveChanged, chain -> {
                    Object result = chain.proceed();
                    int profile = (int) chain.getArg(0);
                    if (profile == BluetoothProfile.LE_AUDIO) {
                        hooks.onLeActiveChanged((BluetoothDevice) chain.getArg(1));
                    }
                    if (profile == BluetoothProfile.A2DP
                            || profile == BluetoothProfile.LE_AUDIO) {
                        hooks.schedule(chain.getThisObject());
                    }
                    return result;
                }));
                // Replaces the requested in-game flag with the value from inGameFor, so a game
                // scene lock can keep in-game mode on while the target is active on LE Audio.
                installedHooks.add(install(hooks.leSetInGame, chain -> {
                    boolean gameMode = (boolean) chain.getArg(0);
                    return chain.proceed(new Object[]{hooks.inGameFor(gameMode)});
                }));
                // Argument 3 is the new state; an A2DP disconnect drops the HFP retry and deferral
                // state for that device, and an LE connection or the target losing HFP queues a
                // route check.
                installedHooks.add(install(hooks.profileConnectionChanged, chain -> {
                    Object result = chain.proceed();
                    int profile = (int) chain.getArg(0);
                    int state = (int) chain.getArg(3);
                    BluetoothDevice device = (BluetoothDevice) chain.getArg(1);
                    if (profile == BluetoothProfile.A2DP
                            && state == BluetoothProfile.STATE_DISCONNECTED) {
                        hooks.clearHfpRetry(device);
                        hooks.onA2dpDisconnected(device);
                    }
                    if ((profile == BluetoothProfile.LE_AUDIO
                            && state == BluetoothProfile.STATE_CONNECTED)
                            || (profile == BluetoothProfile.HEADSET
                            && state == BluetoothProfile.STATE_DISCONNECTED
                            && device != null
                            && TARGET_NAME.equals(device.getName()))) {
                        hooks.schedule(chain.getThisObject());
                    }
                    return result;
                }));
                // HFP connection of the target can unblock hfpSetupPending, so it queues another
                // check.
                installedHooks.add(install(hooks.hfpConnected, chain -> {
                    Object result = chain.proceed();
                    BluetoothDevice device = (BluetoothDevice) chain.getArg(0);
                    if (device != null && TARGET_NAME.equals(device.getName())) {
                        hooks.schedule(chain.getThisObject());
                    }
                    return result;
                }));
                // Only logs the call path when the target gets HFP while on LE Audio; the
                // activation itself proceeds unchanged.
                installedHooks.add(install(hooks.hfpSetActive, chain -> {
                    hooks.noteHfpActivation((BluetoothDevice) chain.getArg(0));
                    return chain.proceed();
                }));
                // Runs before the native LE connect so a Game_Vnd request can be in place before
                // the LE route exists; the hooked object is the native interface.
                installedHooks.add(install(hooks.connectLeNative, chain -> {
                    hooks.prepareGameVnd(chain.getThisObject(), (BluetoothDevice) chain.getArg(0));
                    return chain.proceed();
                }));
                // The hooked object is the A2DP service, whose manager field gives the active
                // device manager; the checks run in order and either refusal returns false without
                // calling the original activation.
                installedHooks.add(install(hooks.setClassicActive, chain -> {
                    Object owner = chain.getThisObject();
                    Object admInstance = hooks.a2dpAdm.get(owner);
                    BluetoothDevice device = (BluetoothDevice) chain.getArg(0);
                    hooks.clearGameVndForOtherDevice(device);
                    // The target is refused A2DP while it is active on LE Audio.
                    if (hooks.keepX4OnLe(device)) {
                        return false;
                    }
                    // A held activation is replayed or dropped later by finishDirectRoute; the
                    // A2DP service itself is passed as the a2dp argument.
                    if (hooks.deferA2dp(admInstance, owner, device)) {
                        return false;
                    }
                    Object result = chain.proceed();
                    // Only a successful activation queues a check, since a refused one leaves no
                    // new classic route to evaluate.
                    if (Boolean.TRUE.equals(result)) {
                        hooks.schedule(admInstance);
                    }
                    return result;
                }));
                // A null lead is a request to deactivate LE Audio; handleLeRemoval may suppress
                // it, and then the original is skipped and true is returned.
                installedHooks.add(install(hooks.setLeServiceActive, chain -> {
                    BluetoothDevice lead = (BluetoothDevice) chain.getArg(0);
                    if (lead == null) {
                        if (hooks.handleLeRemoval(chain.getThisObject(), true)) {
                            return true;
                        }
                    } else {
                        hooks.clearGameVndForOtherDevice(lead);
                    }
                    return chain.proceed();
                }));
                // Removal is only recorded and may queue an HFP retry here; its return value is
                // ignored, so this path is never suppressed.
                installedHooks.add(install(hooks.removeLeServiceActive, chain -> {
                    hooks.handleLeRemoval(chain.getThisObject(), false);
                    return chain.proceed();
                }));
            } catch (RuntimeException | LinkageError t) {
                release(installedHooks);
                throw t;
            }
            installed = true;
            feature("route", null);
            hooks.watchRouteSettings();
            report(Log.INFO, "Ready: Enco X4 LE Audio routing only");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError t) {
            feature("route", t);
            report(Log.WARN, "Required Bluetooth bindings missing; routing disabled", t);
            installStatusDump(param.getClassLoader());
            installed = true;
        }
    }

    /**
     * Dump-only fallback that reports state=unsupported; if even the dump method cannot be bound,
     * the failure is just logged.
     */
    private void installStatusDump(ClassLoader classLoader) {
        try {
            Method admDump = RouteHooks.method(
                    RouteHooks.load(classLoader, "com.android.bluetooth.btservice.ActiveDeviceManager"),
                    "dump", PrintWriter.class);
            install(admDump, chain -> {
                PrintWriter writer = (PrintWriter) chain.getArg(0);
                writer.println("  Encore version: " + VERSION);
                writer.println("  Encore features: " + featureLine());
                writer.println("  Encore hooks: " + hookLine());
                writer.println("  Encore prerequisites: state=unsupported");
                dumpEvents(writer);
                return chain.proceed();
            });
        } catch (ReflectiveOperationException | RuntimeException | LinkageError t) {
            report(Log.WARN, "Could not report Encore status in Bluetooth dump", t);
        }
    }

    private void feature(String name, Throwable t) {
        // A failure is reduced by missingMember to the first word of its message, typically the
        // member name that could not be found.
        features.put(name, t == null ? "ok" : "missing:" + missingMember(t));
    }

    private String featureLine() {
        return mapLine(features);
    }

    /**
     * Hooks with the library's PROTECTIVE exception mode and records the handle in hooks so
     * hookLine counts it and release can undo it.
     */
    private XposedInterface.HookHandle install(Executable executable, XposedInterface.Hooker hooker) {
        XposedInterface.HookHandle handle = hook(executable)
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(hooker);
        hooks.add(handle);
        return handle;
    }

    private void release(List<XposedInterface.HookHandle> installedHooks) {
        for (XposedInterface.HookHandle handle : installedHooks) {
            handle.unhook();
            hooks.remove(handle);
        }
    }

    private String hookLine() {
        return "active=" + hooks.size() + " traces=" + traceHooks.get();
    }

    /**
     * Iteration over a synchronized map must hold the map's lock, hence the explicit block; for
     * entries route=ok and wear=pending the result is "route=ok wear=pending".
     */
    private static String mapLine(Map<String, String> values) {
        StringBuilder line = new StringBuilder();
        synchronized (values) {
            for (Map.Entry<String, String> entry : values.entrySet()) {
                if (line.length() != 0) {
                    line.append(' ');
                }
                line.append(entry.getKey()).append('=').append(entry.getValue());
            }
        }
        return line.toString();
    }

    /**
     * Walks the cause chain until it reaches a ReflectiveOperationException or the innermost cause
     * (the loop has no body), then keeps the first whitespace-separated token of its message,
     * falling back to the class name when the message is empty; a message "a.B.c extra" yields
     * "a.B.c".
     */
    private static String missingMember(Throwable failure) {
        Throwable cause = failure;
        for (; cause.getCause() != null && !(cause instanceof ReflectiveOperationException);
             cause = cause.getCause()) {
        }
        String message = cause.getMessage();
        if (message == null || message.isBlank()) {
            message = cause.getClass().getSimpleName();
        }
        return message.trim().split("\\s+")[0];
    }

    /**
     * Sends each report to logcat, the module log and the in-memory event list shown in the dump.
     */
    private void report(int level, String message) {
        Log.println(level, TAG, message);
        log(level, TAG, message);
        remember(level, message, null);
    }

    /**
     * Logcat gets a warning whatever the level; the level still selects the module log level and
     * the event's letter.
     */
    private void report(int level, String message, Throwable failure) {
        Log.w(TAG, message, failure);
        log(level, TAG, message, failure);
        remember(level, message, failure);
    }

    private void remember(int level, String message, Throwable failure) {
        String time = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.ROOT).format(new Date());
        // ERROR and above map to E, exactly WARN to W, and every lower level, including DEBUG, to
        // I.
        String levelName = level >= Log.ERROR ? "E" : level == Log.WARN ? "W" : "I";
        String error = failure == null
                ? ""
                : " (" + failure.getClass().getSimpleName() + ": " + failure.getMessage() + ")";
        synchronized (events) {
            // Keeps the list at EVENT_LIMIT by dropping the oldest entry before each append once
            // full.
            if (events.size() == EVENT_LIMIT) {
                events.removeFirst();
            }
            events.addLast(time + " " + levelName + " " + message + error);
        }
    }

    private void dumpEvents(PrintWriter writer) {
        synchronized (events) {
            for (String entry : events) {
                writer.println("  Encore event: " + entry);
            }
        }
    }

    /**
     * Resolves the Bluetooth stack members once and holds all routing state shared by the hooks;
     * its non-private members are used directly by the hook lambdas in onPackageReady.
     */
    private final class RouteHooks {
        final Method profileActiveChanged;
        final Method profileConnectionChanged;
        final Method hfpConnected;
        final Method hfpSetActive;
        final Method connectLeNative;
        final Method admStart;
        final Method admDump;
        final Method setClassicActive;
        final Method setLeServiceActive;
        final Method removeLeServiceActive;
        final Method leSetInGame;
        private final Method leSetInGameNative;
        private final Field leNativeInterface;
        final Field a2dpAdm;
        private final Field handler;
        private final Field adapter;
        private final Field adapterAdm;
        private final Field leNativeAdapter;
        private final Field audioManager;
        private final Field admExtension;
        private final Field admLock;
        private final Field hfpConnectedDevices;
        private final Method broadcasting;
        private final Method hearingAids;
        private final Method leActive;
        private final Method setLeActive;
        private final Method a2dpService;
        private final Method headsetService;
        private final Method headsetConnectionState;
        private final Method leService;
        private final Method a2dpActive;
        private final Method a2dpConnectionState;
        private final Method restoreA2dp;
        private final Method findBrDevice;
        private final Method leConnected;
        private final Method leActiveGroup;
        private final Method leConnectionState;
        private final Method leGroup;
        private final Method leLead;
        private final Method leStreamAvailable;
        private final Method propertyBoolean;
        private final Field adapterInstance;
        private final Method bondedDevices;
        private final Method deviceConnected;
        private final Method disconnectProfiles;
        private final Method connectProfiles;
        /**
         * Null when remote preferences could not be opened; then routing counts as enabled while
         * Game_Vnd, LE-only and the game scene lock count as off.
         */
        private final SharedPreferences routeSettings;
        /**
         * Every reconnect step is posted here, so reconnectId is read and written only on this
         * handler's thread.
         */
        private final Handler reconnectHandler =
                Handler.createAsync(Looper.getMainLooper());
        /**
         * Token of the reconnect polls, so a new request drops them but not a newer queued start.
         */
        private final Object reconnectPolls = new Object();
        /**
         * Shown in the dump as "<request id> <state>".
         */
        private volatile String reconnectStatus = "0 IDLE";
        private volatile String sceneDecision = "Follow system";
        private VendorBindings vendor;
        private PrerequisiteBindings prerequisiteBindings;
        /**
         * Set only while the wear status hook runs for the target being put on, so the nested
         * ultra game mode hook on the same thread knows to answer true.
         */
        private final ThreadLocal<Boolean> wearKeepsLe = new ThreadLocal<>();
        private volatile String wearDecision = "Waiting for wear check";
        private volatile boolean wearHooksInstalled;
        /**
         * Set while isDualConnectionNeeded runs for the target, telling the nested low latency
         * package check to pass.
         */
        private final ThreadLocal<Boolean> checkingX4DualConnection = new ThreadLocal<>();
        /**
         * Set while the low latency package change handler runs, letting the LE disconnect hook
         * refuse to disconnect the target inside it.
         */
        private final ThreadLocal<Boolean> whitelistAppsChanged = new ThreadLocal<>();
        private volatile String whitelistDecision = "Waiting for dual-mode check";
        private volatile boolean whitelistHooksInstalled;
        /**
         * True after the game codec config was sent; applyGameCodecConfig(false) does nothing
         * unless this is set.
         */
        private boolean gameCodecApplied;
        private volatile String gameVndDecision = "Waiting for X4";
        private volatile String gameVndRemoteDecision = "No earbud WALT notification";
        private volatile String gameCodecDecision = "Not requested";
        /**
         * Created lazily in requestGameVnd from the extension's class loader.
         */
        private GameVndControl gameVnd;
        /**
         * Non-null while a Game_Vnd request is held for this classic device; clearGameVnd returns
         * early when it is null.
         */
        private BluetoothDevice gameVndClassic;
        /**
         * LE lead that claimed the held request; a claimed request is not released by the expiry
         * timer and survives activations of this lead.
         */
        private BluetoothDevice gameVndLead;
        /**
         * Device that was last sent the earbud WALT notification, so it is sent at most once per
         * held request.
         */
        private BluetoothDevice gameVndRemote;
        /**
         * Incremented for each armed expiry and by clearGameVnd, so an older expiry task sees a
         * mismatched id and does nothing.
         */
        private long gameVndRequestId;
        /**
         * Written from the LE Audio active device change; true only while the current LE Audio
         * active device carries the target name.
         */
        private volatile boolean x4LeActive;
        /**
         * Written only by traceActiveChange; zero means no loss has been seen.
         */
        private volatile long x4LeLostAt;
        private volatile boolean gameExitHookInstalled;
        /**
         * Elapsed-realtime deadline set by the low latency exit hook; keepLeThroughGameExit
         * compares against it.
         */
        private volatile long gameExitKeepLeUntil;
        private volatile boolean leOnlyHookInstalled;
        private volatile String leOnlyDecision = "Waiting for pairing";
        private volatile boolean connectLeHooksInstalled;
        private volatile String connectLeDecision = "Waiting for an LE Audio selection";
        private volatile long connectLeReportedAt;
        /**
         * Elapsed-realtime of the last removal that came from the low latency exit; zero means
         * none.
         */
        private volatile long lowLatencyExitAt;
        /**
         * Group last passed to setLeAudioActiveDevice; reevaluate will not request the same group
         * again unless it is an HFP retry, and several paths reset it to INVALID_GROUP to allow a
         * new request.
         */
        private volatile int lastRequestedGroup = INVALID_GROUP;
        /**
         * Both in-game fields are guarded by this object's monitor through the synchronized
         * inGameFor and applySceneLock.
         */
        private boolean appliedInGame;
        private boolean systemInGame;
        /**
         * Device whose A2DP activation was already held once; it is not held again until its A2DP
         * disconnects, and is guarded by queueLock.
         */
        private BluetoothDevice directTried;
        /**
         * Guards queuedHandler, routeHandler, directTried and the creation of a deferral.
         */
        private final Object queueLock = new Object();
        private final AtomicInteger scheduled = new AtomicInteger();
        private final AtomicInteger executed = new AtomicInteger();
        /**
         * LE request currently in flight; handleLeRemoval compares it with the group being
         * removed, and it is dropped after 3 s or on removal.
         */
        private final AtomicReference<PendingRoute> pendingRoute = new AtomicReference<>();
        /**
         * Route whose group was removed during HFP handling; reevaluate may use it once to
         * re-request the same group within HFP_RETRY_WINDOW_MS.
         */
        private final AtomicReference<PendingRoute> hfpRetry = new AtomicReference<>();
        /**
         * Held A2DP activation, at most one at a time; cleared by compare-and-set so only one of
         * the timer or the settings release replays it.
         */
        private final AtomicReference<DeferredA2dp> deferredA2dp = new AtomicReference<>();
        private final SharedPreferences.OnSharedPreferenceChangeListener routeSettingChanged =
                this::onRouteSettingChanged;
        /**
         * Name of the LE selection method running on this thread; leGateX4 holds whether that
         * call's dual-mode question was about the target.
         */
        private final ThreadLocal<String> leGate = new ThreadLocal<>();
        private final ThreadLocal<Boolean> leGateX4 = new ThreadLocal<>();
        private volatile boolean debugTracesInstalled;
        /**
         * Last result per formatted call line, used to skip repeated traces whose result did not
         * change.
         */
        private final Map<String, String> traceResults = new ConcurrentHashMap<>();
        /**
         * Async handler on the manager's looper, recreated when the looper changes; queuedHandler
         * is non-null while a check is queued for that manager handler.
         */
        private Handler routeHandler;
        private Handler queuedHandler;
        private long reconnectId;
        private volatile String directResult;
        private volatile String lastDecision;
        private volatile String lastFailure;
        private volatile String lastRequest;
        private volatile String lastRemoval;
        private volatile String lastVerification;

        /**
         * Every lookup throws when its member is missing, so an instance only exists with all
         * required bindings; only the remote preferences are optional.
         */
        RouteHooks(ClassLoader classLoader) throws ReflectiveOperationException {
            Class<?> admClass = load(classLoader,
                    "com.android.bluetooth.btservice.ActiveDeviceManager");
            Class<?> adapterClass = load(classLoader,
                    "com.android.bluetooth.btservice.AdapterService");
            Class<?> a2dpClass = load(classLoader,
                    "com.android.bluetooth.a2dp.A2dpService");
            Class<?> headsetClass = load(classLoader,
                    "com.android.bluetooth.hfp.HeadsetService");
            Class<?> leClass = load(classLoader,
                    "com.android.bluetooth.le_audio.LeAudioService");
            Class<?> leNativeClass = load(classLoader,
                    "com.android.bluetooth.le_audio.LeAudioNativeInterface");
            Class<?> propertyClass = load(classLoader, "android.os.SystemProperties");
            profileActiveChanged = method(admClass, "profileActiveDeviceChanged",
                    int.class, BluetoothDevice.class);
            profileConnectionChanged = method(admClass, "profileConnectionStateChanged",
                    int.class, BluetoothDevice.class, int.class, int.class);
            hfpConnected = method(admClass, "handleHfpConnected", BluetoothDevice.class);
            hfpSetActive = method(headsetClass, "setActiveDevice", BluetoothDevice.class);
            connectLeNative = method(leNativeClass, "connectLeAudio", BluetoothDevice.class);
            admStart = method(admClass, "start");
            admDump = method(admClass, "dump", PrintWriter.class);
            setClassicActive = method(a2dpClass, "setActiveDevice", BluetoothDevice.class);
            setLeServiceActive = method(leClass, "setActiveDevice", BluetoothDevice.class);
            removeLeServiceActive = method(leClass, "removeActiveDevice", boolean.class);
            leSetInGame = method(leNativeClass, "setInGame", boolean.class);
            leSetInGameNative = method(leNativeClass, "setInGameNative", boolean.class);
            leNativeInterface = field(leClass, "mNativeInterface");
            a2dpAdm = field(a2dpClass, "mActiveDeviceManager");
            handler = field(admClass, "mHandler");
            adapter = field(admClass, "mAdapterService");
            adapterAdm = field(adapterClass, "mActiveDeviceManager");
            leNativeAdapter = field(leNativeClass, "mAdapterService");
            audioManager = field(admClass, "mAudioManager");
            admExtension = field(admClass, "mOplusAdmExt");
            admLock = field(admClass, "mLock");
            hfpConnectedDevices = field(admClass, "mHfpConnectedDevices");
            broadcasting = method(admClass, "isBroadcastingAudio");
            hearingAids = method(admClass, "getHearingAidActiveDevices");
            leActive = method(admClass, "getLeAudioActiveDevice");
            setLeActive = method(admClass, "setLeAudioActiveDevice",
                    BluetoothDevice.class, boolean.class);
            a2dpService = method(adapterClass, "getA2dpService");
            headsetService = method(adapterClass, "getHeadsetService");
            headsetConnectionState = method(headsetClass, "getConnectionState", BluetoothDevice.class);
            leService = method(adapterClass, "getLeAudioService");
            a2dpActive = method(a2dpClass, "getActiveDevice");
            a2dpConnectionState = method(a2dpClass, "getConnectionState", BluetoothDevice.class);
            restoreA2dp = method(admClass, "setA2dpActiveDevice",
                    BluetoothDevice.class, boolean.class);
            findBrDevice = method(BluetoothDevice.class, "findBrDevice");
            leConnected = method(leClass, "getConnectedDevices");
            leActiveGroup = method(leClass, "getActiveGroupId");
            leConnectionState = method(leClass, "getConnectionState", BluetoothDevice.class);
            leGroup = method(leClass, "getGroupId", BluetoothDevice.class);
            leLead = method(leClass, "getLeadDevice", BluetoothDevice.class);
            leStreamAvailable = method(leClass, "isGroupAvailableForStream", int.class);
            propertyBoolean = method(propertyClass, "getBoolean", String.class, boolean.class);
            adapterInstance = field(adapterClass, "sAdapterService");
            bondedDevices = method(adapterClass, "getBondedDevices");
            deviceConnected = method(adapterClass, "isConnected", BluetoothDevice.class);
            disconnectProfiles = method(adapterClass, "disconnectAllEnabledProfiles",
                    BluetoothDevice.class, int.class);
            connectProfiles = method(adapterClass, "connectAllEnabledProfiles",
                    BluetoothDevice.class);
            SharedPreferences preferences;
            try {
                // Failure to open the settings is logged and tolerated; routeSettings then stays
                // null.
                preferences = getRemotePreferences("route");
            } catch (RuntimeException t) {
                preferences = null;
                report(Log.WARN, "Could not read Game_Vnd setting", t);
            }
            routeSettings = preferences;
        }

        String diagnostics() {
            return "enabled=" + routingEnabled()
                    + ", scheduled=" + scheduled.get()
                    + ", executed=" + executed.get()
                    + ", decision=" + lastDecision
                    + ", failure=" + lastFailure
                    + "\n  Encore request: " + lastRequest
                    + "\n  Encore removal: " + lastRemoval
                    + "\n  Encore direct: " + directResult
                    + "\n  Encore Game_Vnd: " + gameVndDecision
                    + "\n  Encore earbud WALT: " + gameVndRemoteDecision
                    + "\n  Encore Game_Vnd codec: " + gameCodecDecision
                    + "\n  Encore verification: " + lastVerification
                    + "\n  Encore scene: " + sceneDecision
                    + "\n  Encore wear: " + wearDecision
                    + "\n  Encore whitelist: " + whitelistDecision
                    + "\n  Encore LE-only: " + leOnlyDecision
                    + "\n  Encore connect LE: " + connectLeDecision
                    + "\n  Encore reconnect: " + reconnectStatus;
        }

        /**
         * The argument is the manager; a failure anywhere yields state=error with the exception's
         * class name, and every result ends with the low latency apps line so the dump layout
         * stays fixed.
         */
        String prerequisites(Object owner) {
            try {
                Object extension = admExtension.get(owner);
                Object adapterService = adapter.get(owner);
                if (extension == null || adapterService == null) {
                    return "state=unavailable\n  Encore low latency apps: ";
                }
                VendorBindings vendorBindings = vendorBindings(extension);
                Object dualMode = vendorBindings.dualInstance.get(null);
                if (dualMode == null) {
                    return "state=unavailable\n  Encore low latency apps: ";
                }
                PrerequisiteBindings prerequisites = prerequisiteBindings(dualMode.getClass());
                StringBuilder line = new StringBuilder("state=ok");
                boolean lowLatency = flag(prerequisites.hasLowLatency, dualMode);
                line.append(" feature=").append(prerequisites.featureEnabled.getBoolean(dualMode))
                        .append(" powerSave=").append(prerequisites.powerSave.getBoolean(dualMode))
                        .append(" lowLatency=").append(lowLatency)
                        .append(" whitelistBypass=").append(whitelistHooksInstalled && routingEnabled());
                BluetoothDevice x4 = null;
                for (Object bonded : (Set<?>) bondedDevices.invoke(adapterService)) {
                    if (!(bonded instanceof BluetoothDevice)) {
                        continue;
                    }
                    BluetoothDevice candidate = (BluetoothDevice) bonded;
                    if (TARGET_NAME.equals(candidate.getName())
                            && (x4 == null || flag(prerequisites.supportDual, dualMode, candidate))) {
                        x4 = candidate;
                    }
                }
                if (x4 == null) {
                    line.append(" device=none");
                } else {
                    line.append(" device=found")
                            .append(" dual=").append(flag(prerequisites.supportDual, dualMode, x4))
                            .append(" pref=").append(flag(prerequisites.preference, dualMode, x4))
                            .append(" needed=").append(flag(vendorBindings.dualNeeded, dualMode, x4));
                    Object preferences = prerequisites.preferenceManager.get(dualMode);
                    Object preferenceDevice = prerequisites.keyDevice.invoke(dualMode, x4);
                    // The key is only generated when both the preference manager and the key
                    // device exist; otherwise prefKey prints null.
                    Object key = preferences == null || preferenceDevice == null
                            ? null : prerequisites.generateKey.invoke(preferences, preferenceDevice);
                    // Connection policies are read for the key device when it is a
                    // BluetoothDevice, else for the target itself.
                    BluetoothDevice preferenceAddress = preferenceDevice instanceof BluetoothDevice
                            ? (BluetoothDevice) preferenceDevice : x4;
                    line.append(" prefKey=").append(key)
                            .append(" hfp=").append(policy(service(headsetService, adapterService), preferenceAddress))
                            .append(" a2dp=").append(policy(service(a2dpService, adapterService), preferenceAddress));
                    Object leServiceObject = service(leService, adapterService);
                    if (leServiceObject != null) {
                        int leCount = 0;
                        for (Object device
                                : (List<?>) leConnected.invoke(leServiceObject)) {
                            if (device instanceof BluetoothDevice
                                    && TARGET_NAME.equals(((BluetoothDevice) device).getName())) {
                                leCount++;
                            }
                        }
                        line.append(" le=").append(leCount);
                    }
                }
                Object helper = prerequisites.helper.get(dualMode);
                Object apps = helper == null ? null : prerequisites.installedApps.get(helper);
                line.append("\n  Encore low latency apps: ");
                if (apps instanceof Set) {
                    Set<?> packages = (Set<?>) apps;
                    // Holds the set's own monitor while copying it; the names are sorted and
                    // comma-joined.
                    synchronized (packages) {
                        line.append(String.join(",", packages.stream()
                                .map(String::valueOf).sorted().toList()));
                    }
                }
                return line.toString();
            } catch (ReflectiveOperationException | RuntimeException t) {
                return "state=error " + t.getClass().getSimpleName()
                        + "\n  Encore low latency apps: ";
            }
        }

        /**
         * Looks up the public getConnectionPolicy on the service's runtime class; a throwing
         * getter reports the cause's class name, a missing one the lookup failure's class name.
         */
        private String policy(Object service, BluetoothDevice device) {
            if (service == null) {
                return "none";
            }
            try {
                Method getter = service.getClass().getMethod("getConnectionPolicy", BluetoothDevice.class);
                getter.setAccessible(true);
                return String.valueOf(getter.invoke(service, device));
            } catch (InvocationTargetException t) {
                return "error:" + t.getCause().getClass().getSimpleName();
            } catch (ReflectiveOperationException | RuntimeException t) {
                return "error:" + t.getClass().getSimpleName();
            }
        }

        void watchRouteSettings() {
            // The listener is the routeSettingChanged field, so the same instance is registered
            // for the life of this object.
            if (routeSettings != null) {
                try {
                    routeSettings.registerOnSharedPreferenceChangeListener(routeSettingChanged);
                } catch (RuntimeException t) {
                    report(Log.WARN, "Could not observe X4 routing settings", t);
                }
            }
        }

        // Without readable settings, routing stays on.
        private boolean routingEnabled() {
            // A missing route_enabled key also counts as enabled.
            return routeSettings == null || routeSettings.getBoolean("route_enabled", true);
        }

        private boolean gameVndEnabled() {
            // Requires routing on, readable settings and game_vnd set to true; a missing key
            // counts as off.
            return routingEnabled()
                    && routeSettings != null && routeSettings.getBoolean("game_vnd", false);
        }

        private boolean sceneLockedToGame() {
            // Only the exact value game locks the scene; a missing key reads as follow.
            return routeSettings != null
                    && "game".equals(routeSettings.getString("scene_lock", "follow"));
        }

        /**
         * Called from the setInGame hook with the system's request; && binds tighter than ||, so
         * with system false the lock applies only while the target is LE-active, e.g. false,
         * locked, active gives true.
         */
        synchronized boolean inGameFor(boolean system) {
            systemInGame = system;
            appliedInGame = system || sceneLockedToGame() && x4LeActive;
            describeScene();
            return appliedInGame;
        }

        void onLeActiveChanged(BluetoothDevice device) {
            // Any other device, or null, clears the flag; applySceneLock then pushes a change to
            // the native layer if the desired in-game state differs.
            x4LeActive = device != null && TARGET_NAME.equals(device.getName());
            applySceneLock();
        }

        /**
         * Records an LE Audio and A2DP timeline; an A2DP switch of the target within 10 s of its
         * LE loss is labelled FALLBACK, e.g. loss at 100000 ms and A2DP at 104000 ms gives 4000
         * ms.
         */
        void traceActiveChange(int profile, BluetoothDevice device) {
            boolean x4 = isX4(device);
            if (profile == BluetoothProfile.LE_AUDIO) {
                if (x4 && !x4LeActive) {
                    trace("X4 became the LE Audio device");
                } else if (!x4 && x4LeActive) {
                    x4LeLostAt = SystemClock.elapsedRealtime();
                    trace("X4 left LE Audio, LE Audio device is now " + describe(device));
                }
            } else if (profile == BluetoothProfile.A2DP && x4) {
                long sinceLe = SystemClock.elapsedRealtime() - x4LeLostAt;
                trace(x4LeLostAt != 0 && sinceLe <= FALLBACK_WINDOW_MS
                        ? "FALLBACK: X4 moved from LE Audio to A2DP " + sinceLe
                        + " ms after leaving LE Audio"
                        : "X4 became the A2DP device, LE Audio active=" + x4LeActive);
            }
        }

        /**
         * Logs an LE removal with its callers only while the target is LE-active.
         */
        void traceLeRemoval(String operation) {
            if (x4LeActive) {
                trace(operation + " while X4 is on LE Audio" + callers());
            }
        }

        /**
         * Logs the A2DP activation of the target with its callers and the current LE flag.
         */
        void traceA2dpActivation(BluetoothDevice device) {
            if (isX4(device)) {
                trace("A2dpService.setActiveDevice(X4), LE Audio active="
                        + x4LeActive + callers());
            }
        }

        /**
         * The argument is the manager; the flag is set before any hook is placed, so methods that
         * fail to bind are recorded in traces and not retried.
         */
        synchronized void installDebugTraces(Object admInstance) {
            if (debugTracesInstalled) {
                return;
            }
            Object extension;
            try {
                extension = admExtension.get(admInstance);
            } catch (ReflectiveOperationException t) {
                return;
            }
            if (extension == null) {
                return;
            }
            debugTracesInstalled = true;
            // Platform classes are loaded with the manager's loader and vendor classes with the
            // extension's loader.
            ClassLoader parent = admInstance.getClass().getClassLoader();
            ClassLoader vendor = extension.getClass().getClassLoader();
            traceCalls("csipMember", parent, "com.android.bluetooth.csip."
                    + "CsipSetCoordinatorService", "notifySetMemberAvailable", false, false);
            traceCalls("csipGate", vendor, "com.oplus.bluetooth.leaudio."
                    + "OplusLeAudioRemoteDevice", "oplusShouldNotifySetMemberAvailable", false, false);
            traceCalls("hfpAudio", parent,
                    "com.android.bluetooth.hfp.HeadsetService",
                    "onAudioStateChangedFromStateMachine", false, false);
            traceCalls("leDisconnected", parent,
                    "com.android.bluetooth.le_audio.LeAudioService",
                    "deviceDisconnected", true, false);
            traceCalls("leGroupActive", parent,
                    "com.android.bluetooth.le_audio.LeAudioService",
                    "handleGroupTransitToActive", false, false);
            traceCalls("leGroupInactive", parent,
                    "com.android.bluetooth.le_audio.LeAudioService",
                    "handleGroupTransitToInactive", true, false);
            traceCalls("fallbackDevice", parent,
                    "com.android.bluetooth.btservice.ActiveDeviceManager",
                    "setFallbackDeviceActiveLocked", true, false);
            traceCalls("dualModeUpdate", parent,
                    "com.android.bluetooth.btservice.ActiveDeviceManager",
                    "updateLeAudioActiveDeviceIfDualMode", true, false);
            traceCalls("dualNeeded", vendor, DUAL_MODE_MANAGER,
                    "isDualConnectionNeeded", false, true);
            traceCalls("needLeaActive", vendor, DUAL_MODE_MANAGER,
                    "needLeaActive", false, true);
            traceCalls("switchToBr", vendor, DUAL_MODE_MANAGER,
                    "shouldSwitchToBrWhenLeDisconnected", true, false);
            traceCalls("preferenceDisconnect", vendor, DUAL_MODE_MANAGER,
                    "disconnectLeaGroupForPreference", true, false);
            traceCalls("multiConn", vendor, DUAL_MODE_MANAGER,
                    "handleEarbudsMultiConnOccupied", false, false);
            traceCalls("leaConnected", vendor, ADM_EXT,
                    "oplusHandleLeaConnected", false, false);
            traceCalls("dualModeLe", vendor, ADM_EXT,
                    "trySetLeAudioActiveDeviceWhenDualModeNeeded", false, false);
            traceCalls("a2dpBefore", vendor,
                    "com.oplus.bluetooth.a2dp.OplusA2dpServiceExtImpl",
                    "oplusSetActiveBefore", false, false);
            traceCalls("lowLatencyEnter", vendor,
                    "com.oplus.bluetooth.feature.lowlatency."
                            + "BluetoothLowLatencyStateMachine$NormalState",
                    "processEnterLowLatency", false, false);
            traceCalls("lowLatencyExit", vendor,
                    "com.oplus.bluetooth.feature.lowlatency."
                            + "BluetoothLowLatencyStateMachine$LowLatencyState",
                    "processExitLowLatency", false, false);
        }

        /**
         * Hooks every non-abstract declared overload with this name; finding none throws so the
         * trace is recorded as missing, and these hooks are counted in traceHooks rather than
         * added to hooks.
         */
        private void traceCalls(String name, ClassLoader loader, String className,
                                String methodName, boolean stack, boolean repeated) {
            try {
                // For a nested class the text after the last dot keeps the Outer$Inner part, e.g.
                // BluetoothLowLatencyStateMachine$NormalState.processEnterLowLatency.
                String simple = className.substring(className.lastIndexOf('.') + 1)
                        + '.' + methodName;
                int bound = 0;
                for (Method method : load(loader, className).getDeclaredMethods()) {
                    if (!method.getName().equals(methodName)
                            || Modifier.isAbstract(method.getModifiers())) {
                        continue;
                    }
                    boolean returnsValue = method.getReturnType() != void.class;
                    hook(method).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                            .intercept(chain -> {
                                Object result = chain.proceed();
                                recordCall(simple, chain.getArgs(),
                                        returnsValue ? String.valueOf(result) : null,
                                        stack, repeated);
                                return result;
                            });
                    traceHooks.incrementAndGet();
                    bound++;
                }
                if (bound == 0) {
                    throw new NoSuchMethodException(className + '.' + methodName);
                }
                traces.put(name, "ok");
            } catch (ReflectiveOperationException | RuntimeException | LinkageError t) {
                traces.put(name, "missing:" + missingMember(t));
            }
        }

        /**
         * Builds "Class.method(args)"; a call whose device arguments are all other devices is
         * dropped, while calls with no device argument are always logged.
         */
        private void recordCall(String signature, List<Object> args, String result,
                                boolean stack, boolean repeated) {
            StringBuilder line = new StringBuilder(signature).append('(');
            boolean x4 = false;
            boolean device = false;
            for (int i = 0; i < args.size(); i++) {
                Object arg = args.get(i);
                line.append(i == 0 ? "" : ", ");
                if (arg instanceof BluetoothDevice) {
                    BluetoothDevice target = (BluetoothDevice) arg;
                    x4 |= isX4(target);
                    line.append(describe(target));
                    device = true;
                } else {
                    line.append(arg);
                }
            }
            line.append(')');
            if (device && !x4) {
                return;
            }
            // For repeated traces put returns the previous result for the same call line, so a
            // second identical result, e.g. true twice for the same device, is skipped.
            if (repeated && result != null && result.equals(traceResults.put(line.toString(), result))) {
                return;
            }
            trace(line + (result == null ? "" : " -> " + result)
                    + (stack ? callers() : ""));
        }

        private void trace(String message) {
            report(Log.INFO, "TRACE " + message + " [" + Thread.currentThread().getName() + ']');
        }

        /**
         * Lists up to ten frames from the vendor and com.android.bluetooth packages, innermost
         * first, as simple class name and method.
         */
        private String callers() {
            StringBuilder callers = new StringBuilder();
            int count = 0;
            for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
                String name = frame.getClassName();
                if ((name.startsWith("com.oplus.") || name.startsWith("com.android.bluetooth."))
                        && count < 10) {
                    callers.append(" <- ")
                            .append(name.substring(name.lastIndexOf('.') + 1))
                            .append('.').append(frame.getMethodName());
                    count++;
                }
            }
            return callers.toString();
        }

        private boolean isX4(BluetoothDevice device) {
            return device != null && TARGET_NAME.equals(device.getName());
        }

        /**
         * Shows the name and the last five address characters, e.g. AA:BB:CC:DD:EE:FF becomes
         * "EE:FF".
         */
        private String describe(BluetoothDevice device) {
            if (device == null) {
                return "null";
            }
            String address = device.getAddress();
            return device.getName() + ' '
                    + address.substring(Math.max(0, address.length() - 5));
        }

        /**
         * The argument is the manager; resolving VendorBindings here also fills the cached vendor
         * field that reevaluate reads later, and each check updates its own feature entry.
         */
        void checkVendorFeatures(Object admInstance) {
            Object extension;
            try {
                extension = admExtension.get(admInstance);
            } catch (ReflectiveOperationException t) {
                return;
            }
            if (extension == null) {
                return;
            }
            try {
                vendorBindings(extension);
                feature("dualMode", null);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError t) {
                feature("dualMode", t);
                report(Log.WARN, "Dual-mode bindings unavailable; X4 routing disabled", t);
            }
            try {
                // Only resolves the Game_Vnd members without creating the control object or
                // calling anything.
                GameVndControl.verify(extension.getClass().getClassLoader());
                feature("gameVnd", null);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError t) {
                feature("gameVnd", t);
                report(Log.WARN, "Game_Vnd bindings unavailable", t);
            }
        }

        /**
         * The argument is the manager; the flag is set on success and on failure but not when the
         * extension is still null, so that case is retried on the next start.
         */
        synchronized void installWearCheckHooks(Object admInstance) {
            if (wearHooksInstalled) {
                return;
            }
            try {
                Object extension = admExtension.get(admInstance);
                if (extension == null) {
                    return;
                }
                ClassLoader vendor = extension.getClass().getClassLoader();
                Method processStatus = method(load(vendor, WEAR_CHECK),
                        "processHeadsetStatusChanged", String.class,
                        boolean.class, boolean.class, boolean.class);
                Method ultraGameMode = method(load(vendor, LOW_LATENCY_SERVICE), "isUltraGameMode");
                install(processStatus, chain -> {
                    // The hooked method's arguments are the address, the wearing flag, a switch
                    // flag and a real-wear flag, as labelled by noteWearStatus.
                    String address = (String) chain.getArg(0);
                    noteWearStatus(address, (boolean) chain.getArg(1),
                            (boolean) chain.getArg(2), (boolean) chain.getArg(3));
                    boolean keepLe = wearSelectsX4(address, (boolean) chain.getArg(1));
                    if (!keepLe) {
                        return chain.proceed();
                    }
                    // Marks the thread only for the target being put on, and removes the mark in
                    // finally so later calls on this thread are unaffected.
                    wearKeepsLe.set(true);
                    try {
                        return chain.proceed();
                    } finally {
                        wearKeepsLe.remove();
                    }
                });
                install(ultraGameMode, chain -> {
                    Object result = chain.proceed();
                    // Turns a false ultra game answer into true only inside a marked wear status
                    // call whose wear-check frame is processHeadsetStatusChanged.
                    if (Boolean.TRUE.equals(wearKeepsLe.get()) && !Boolean.TRUE.equals(result)
                            && calledByWearStatusChange()) {
                        wearDecision = "Kept X4 on LE Audio after it was put on";
                        report(Log.INFO, wearDecision);
                        return true;
                    }
                    return result;
                });
                // Deoptimize so inlined call sites also reach the hook.
                deoptimize(processStatus);
                wearHooksInstalled = true;
                feature("wear", null);
                wearDecision = "Watching wear check";
            } catch (ReflectiveOperationException | RuntimeException | LinkageError t) {
                wearHooksInstalled = true;
                feature("wear", t);
                wearDecision = "Wear check bindings unavailable";
                report(Log.WARN, wearDecision, t);
            }
        }

        /**
         * The argument is the manager; the four hooks work in pairs through thread-local marks,
         * and the flag is set on success and failure but not when the extension is still null.
         */
        synchronized void installWhitelistHooks(Object admInstance) {
            if (whitelistHooksInstalled) {
                return;
            }
            try {
                Object extension = admExtension.get(admInstance);
                if (extension == null) {
                    return;
                }
                ClassLoader vendor = extension.getClass().getClassLoader();
                Class<?> dual = load(vendor, DUAL_MODE_MANAGER);
                Method isDualNeeded = method(dual, "isDualConnectionNeeded", BluetoothDevice.class);
                Method hasPackage = method(dual, "hasLowLatencyPackage");
                Method packageStateChanged = method(dual, "onLowLatencyPackageChanged",
                        boolean.class, boolean.class);
                Method leDisconnect = method(load(vendor, "com.android.bluetooth.le_audio.LeAudioService"),
                        "disconnect", BluetoothDevice.class);
                // Marks the thread only for the target and only while routing is enabled.
                install(isDualNeeded, chain -> {
                    BluetoothDevice device = (BluetoothDevice) chain.getArg(0);
                    if (device == null || !routingEnabled() || !TARGET_NAME.equals(device.getName())) {
                        return chain.proceed();
                    }
                    checkingX4DualConnection.set(true);
                    try {
                        return chain.proceed();
                    } finally {
                        checkingX4DualConnection.remove();
                    }
                });
                install(hasPackage, chain -> {
                    Object result = chain.proceed();
                    // Inside a marked dual connection check a false low latency package answer
                    // becomes true, so the target passes the whitelist check.
                    if (Boolean.TRUE.equals(checkingX4DualConnection.get())
                            && !Boolean.TRUE.equals(result)) {
                        noteWhitelistDecision("Passed the dual-mode whitelist check for X4");
                        return true;
                    }
                    return result;
                });
                install(packageStateChanged, chain -> {
                    if (!routingEnabled()) {
                        return chain.proceed();
                    }
                    whitelistAppsChanged.set(true);
                    try {
                        return chain.proceed();
                    } finally {
                        whitelistAppsChanged.remove();
                    }
                });
                // A disconnect of the target during a marked package change returns false without
                // disconnecting; any other disconnect runs normally.
                install(leDisconnect, chain -> {
                    BluetoothDevice device = (BluetoothDevice) chain.getArg(0);
                    if (Boolean.TRUE.equals(whitelistAppsChanged.get())
                            && device != null && TARGET_NAME.equals(device.getName())) {
                        noteWhitelistDecision("Kept X4 LE Audio after the last whitelist app was removed");
                        return false;
                    }
                    return chain.proceed();
                });
                // Deoptimize the callers so their inlined calls also reach the hooks.
                deoptimize(isDualNeeded);
                deoptimize(packageStateChanged);
                whitelistHooksInstalled = true;
                feature("whitelist", null);
                whitelistDecision = "Watching dual-mode whitelist check";
            } catch (ReflectiveOperationException | RuntimeException | LinkageError t) {
                whitelistHooksInstalled = true;
                feature("whitelist", t);
                whitelistDecision = "Dual-mode whitelist bindings unavailable";
                report(Log.WARN, whitelistDecision, t);
            }
        }

        /**
         * The argument is the manager; this$0 is the synthetic field of an inner class instance
         * that refers to its enclosing state machine.
         */
        synchronized void installGameExitHook(Object admInstance) {
            if (gameExitHookInstalled) {
                return;
            }
            try {
                Object extension = admExtension.get(admInstance);
                if (extension == null) {
                    return;
                }
                ClassLoader vendor = extension.getClass().getClassLoader();
                Class<?> stateMachine = load(vendor, LOW_LATENCY_STATE_MACHINE);
                Class<?> lowLatency = load(vendor, LOW_LATENCY_STATE_MACHINE
                        + "$LowLatencyState");
                Method exitLowLatency = method(lowLatency, "processExitLowLatency");
                Method processMessage = method(lowLatency, "processMessage", Message.class);
                Field machine = field(lowLatency, "this$0");
                Field leActive = field(stateMachine, "mIsLEAudioActive");
                Field device = field(stateMachine, "mDevice");
                install(exitLowLatency, chain -> {
                    Object state = machine.get(chain.getThisObject());
                    BluetoothDevice target = (BluetoothDevice) device.get(state);
                    // Acts only when routing is on, the target is LE-active and the state machine
                    // holds the target with its LE Audio flag set.
                    boolean keepLe = routingEnabled() && x4LeActive && target != null
                            && TARGET_NAME.equals(target.getName()) && leActive.getBoolean(state);
                    if (!keepLe) {
                        return chain.proceed();
                    }
                    // Opens the window in which keepLeThroughGameExit refuses LE deactivation
                    // requested from the state machine.
                    gameExitKeepLeUntil = SystemClock.elapsedRealtime() + GAME_EXIT_KEEP_LE_MS;
                    // The original exit runs with the LE Audio flag cleared, and finally sets it
                    // back to true even if the exit throws.
                    leActive.setBoolean(state, false);
                    try {
                        return chain.proceed();
                    } finally {
                        leActive.setBoolean(state, true);
                        report(Log.INFO, "Kept X4 on LE Audio while leaving game low latency");
                    }
                });
                // Deoptimize processMessage so it calls the hooked exit method, not an inlined copy.
                deoptimize(processMessage);
                gameExitHookInstalled = true;
                feature("gameExit", null);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError t) {
                gameExitHookInstalled = true;
                feature("gameExit", t);
                report(Log.WARN, "Game low latency exit bindings unavailable", t);
            }
        }

        /**
         * The argument is the manager; once bound, the hook changes priorities only when the
         * LE-only setting is on.
         */
        synchronized void installLeOnlyHook(Object admInstance) {
            if (leOnlyHookInstalled) {
                return;
            }
            try {
                Object extension = admExtension.get(admInstance);
                if (extension == null) {
                    return;
                }
                ClassLoader vendor = extension.getClass().getClassLoader();
                Method initProfile = method(load(vendor, LE_AUDIO_POLICY_EXT),
                        "oplusInitProfilePriorities", boolean.class,
                        BluetoothDevice.class, ParcelUuid[].class);
                Class<?> dual = load(vendor, DUAL_MODE_MANAGER);
                Field instance = field(dual, "sInstance");
                Method supportsDual = method(dual, "isSupportDualConnection", BluetoothDevice.class);
                install(initProfile, chain -> {
                    boolean leOnly = (boolean) chain.getArg(0);
                    BluetoothDevice device = (BluetoothDevice) chain.getArg(1);
                    ParcelUuid[] uuids = (ParcelUuid[]) chain.getArg(2);
                    // Leaves the call unchanged when it is already LE-only, the setting is off, or
                    // the device does not list the LE Audio UUID.
                    if (leOnly || !leOnlyEnabled() || device == null || uuids == null
                            || !Arrays.asList(uuids).contains(LE_AUDIO_UUID)) {
                        return chain.proceed();
                    }
                    Object dualMode = instance.get(null);
                    // Devices the dual-mode manager reports as supporting dual connection keep the
                    // original priorities; a missing manager does not block the change.
                    if (dualMode != null && flag(supportsDual, dualMode, device)) {
                        return chain.proceed();
                    }
                    String address = device.getAddress();
                    leOnlyDecision = "Allowed LE Audio only for "
                            + address.substring(address.length() - 5)
                            + " (" + device.getName() + ')';
                    report(Log.INFO, leOnlyDecision);
                    // Re-runs the original with the first argument forced to true and the other
                    // arguments unchanged.
                    return chain.proceed(new Object[]{true, device, uuids});
                });
                leOnlyHookInstalled = true;
                feature("leOnly", null);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError t) {
                leOnlyHookInstalled = true;
                feature("leOnly", t);
                report(Log.WARN, "LE-only pairing bindings unavailable", t);
            }
        }

        /**
         * The argument is the manager; three LE selection methods open a per-thread gate, the
         * dual-mode question inside records whether it was about the target, and the ultra game
         * check inside answers true for the target.
         */
        synchronized void installConnectLeHooks(Object admInstance) {
            if (connectLeHooksInstalled) {
                return;
            }
            try {
                Object extension = admExtension.get(admInstance);
                if (extension == null) {
                    return;
                }
                ClassLoader vendor = extension.getClass().getClassLoader();
                Class<?> extensionClass = load(vendor, ADM_EXT);
                Class<?> dualMode = load(vendor, DUAL_MODE_MANAGER);
                List<Method> preferLe = List.of(
                        method(extensionClass, "oplusHandleLeaConnected", BluetoothDevice.class),
                        method(extensionClass, "trySetLeAudioActiveDeviceWhenDualModeNeeded",
                                load(vendor, WEAR_CHECK_TYPE), String.class),
                        method(dualMode, "needLeaActive", BluetoothDevice.class));
                Method dualQuestion = method(dualMode, "isDualConnectionNeeded", BluetoothDevice.class);
                Method ultraGame = method(load(vendor, LOW_LATENCY_SERVICE), "isUltraGameMode");
                List<XposedInterface.HookHandle> handles = new ArrayList<>();
                try {
                    for (Method method : preferLe) {
                        handles.add(install(method, connectLeChain -> {
                            if (!routingEnabled()) {
                                return connectLeChain.proceed();
                            }
                            // Saves any outer gate so nested selection calls restore it on exit,
                            // and clears the target mark so an answer from an earlier call is not
                            // reused.
                            String previous = leGate.get();
                            leGate.set(method.getName());
                            leGateX4.remove();
                            try {
                                return connectLeChain.proceed();
                            } finally {
                                if (previous == null) {
                                    leGate.remove();
                                } else {
                                    leGate.set(previous);
                                }
                                leGateX4.remove();
                            }
                        }));
                    }
                    handles.add(install(dualQuestion, chain -> {
                        Object result = chain.proceed();
                        // Records the target mark only inside a gate; outside a gate the dual-mode
                        // question is left alone.
                        if (leGate.get() != null) {
                            leGateX4.set(isX4((BluetoothDevice) chain.getArg(0)));
                        }
                        return result;
                    }));
                    handles.add(install(ultraGame, chain -> {
                        Object result = chain.proceed();
                        String method = leGate.get();
                        if (method != null && Boolean.TRUE.equals(leGateX4.get())
                                && !Boolean.TRUE.equals(result) && routingEnabled()) {
                            noteConnectLe("Chose LE Audio for X4 in " + method);
                            return true;
                        }
                        return result;
                    }));
                } catch (RuntimeException | LinkageError t) {
                    // Unhooks the connect-LE hooks already installed before rethrowing, so the
                    // feature is marked missing without a partial set.
                    release(handles);
                    throw t;
                }
                // Deoptimize so inlined call sites also reach the hooks.
                for (Method method : preferLe) {
                    deoptimize(method);
                }
                connectLeHooksInstalled = true;
                feature("connectLe", null);
                connectLeDecision = "Watching LE Audio selection";
            } catch (ReflectiveOperationException | RuntimeException | LinkageError t) {
                connectLeHooksInstalled = true;
                feature("connectLe", t);
                connectLeDecision = "LE Audio selection bindings unavailable";
                report(Log.WARN, connectLeDecision, t);
            }
        }

        /**
         * The same message is reported at most once every 10 s, a new message at once; e.g. a
         * repeat after 4 s only leaves the decision as it is.
         */
        private void noteConnectLe(String message) {
            long now = SystemClock.elapsedRealtime();
            if (!message.equals(connectLeDecision) || now - connectLeReportedAt > 10_000) {
                connectLeDecision = message;
                connectLeReportedAt = now;
                report(Log.INFO, message);
            }
        }

        private boolean leOnlyEnabled() {
            return routeSettings != null
                    && routeSettings.getBoolean("le_only_third_party", false);
        }

        // Keeps X4 on LE Audio for a short time after the game low latency exit.
        private boolean keepLeThroughGameExit() {
            // Requires the target to be LE-active and the current time within the window set by
            // the low latency exit hook.
            if (!x4LeActive || SystemClock.elapsedRealtime() > gameExitKeepLeUntil) {
                return false;
            }
            for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
                // The prefix also matches the state machine's inner state classes, so a removal
                // requested from any of them is refused.
                if (frame.getClassName().startsWith(LOW_LATENCY_STATE_MACHINE)) {
                    lastRemoval = "Kept X4 on LE Audio after game low latency exit <- "
                            + frame.getClassName() + '.' + frame.getMethodName();
                    report(Log.INFO, lastRemoval);
                    return true;
                }
            }
            return false;
        }

        /**
         * Reports only when the message changes, so repeated whitelist passes do not flood the
         * log.
         */
        private void noteWhitelistDecision(String message) {
            if (!message.equals(whitelistDecision)) {
                whitelistDecision = message;
                report(Log.INFO, message);
            }
        }

        private boolean wearSelectsX4(String address, boolean wearing) {
            // Only a device being put on, with an address and routing enabled, is looked up; a
            // lookup failure counts as not the target.
            if (!wearing || address == null || !routingEnabled()) {
                return false;
            }
            try {
                return TARGET_NAME.equals(BluetoothAdapter.getDefaultAdapter()
                        .getRemoteDevice(address).getName());
            } catch (RuntimeException t) {
                return false;
            }
        }

        private void noteWearStatus(String address, boolean wearing, boolean switched, boolean realWear) {
            String name;
            try {
                name = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).getName();
            } catch (RuntimeException t) {
                name = null;
            }
            // A null address prints as null; otherwise the last five characters are shown.
            String shortAddress = address == null
                    ? String.valueOf(address) : address.substring(Math.max(0, address.length() - 5));
            report(Log.INFO, "Wear status " + shortAddress + " (" + name + ") wearing="
                    + wearing + " switch=" + switched + " real=" + realWear
                    + " x4Le=" + x4LeActive);
        }

        /**
         * Refuses the A2DP activation of the target while it is LE-active and routing is on; the
         * message names the first vendor or Bluetooth frame outside the A2DP package, i.e. the
         * requester.
         */
        boolean keepX4OnLe(BluetoothDevice device) {
            if (device == null || !x4LeActive
                    || !routingEnabled() || !TARGET_NAME.equals(device.getName())) {
                return false;
            }
            StringBuilder line = new StringBuilder("Kept X4 on LE Audio, refused A2DP activation");
            for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
                String name = frame.getClassName();
                if ((name.startsWith("com.oplus.") || name.startsWith("com.android.bluetooth."))
                        && !name.startsWith("com.android.bluetooth.a2dp.")) {
                    line.append(" <- ").append(name).append('.').append(frame.getMethodName());
                    break;
                }
            }
            wearDecision = line.toString();
            report(Log.INFO, wearDecision);
            return true;
        }

        /**
         * Only the innermost wear-check frame is examined; the result is true when that frame is
         * processHeadsetStatusChanged.
         */
        private boolean calledByWearStatusChange() {
            for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
                if (frame.getClassName().equals(WEAR_CHECK)) {
                    return frame.getMethodName().equals("processHeadsetStatusChanged");
                }
            }
            return false;
        }

        /**
         * Only logs, including framework android.bluetooth frames, the full path of an HFP
         * activation of the target while it is on LE Audio.
         */
        void noteHfpActivation(BluetoothDevice device) {
            if (device == null || !x4LeActive
                    || !TARGET_NAME.equals(device.getName())) {
                return;
            }
            StringBuilder line = new StringBuilder("HFP activation while X4 LE Audio active");
            for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
                String name = frame.getClassName();
                if (name.startsWith("com.oplus.") || name.startsWith("com.android.bluetooth.")
                        || name.startsWith("android.bluetooth.")) {
                    line.append(" <- ").append(name).append('.').append(frame.getMethodName());
                }
            }
            report(Log.INFO, line.toString());
        }

        /**
         * Shares this object's monitor with inGameFor; calling the native setter directly bypasses
         * the setInGame hook, so inGameFor is not re-entered and the system's own request stays as
         * recorded.
         */
        private synchronized void applySceneLock() {
            boolean desired = systemInGame || sceneLockedToGame() && x4LeActive;
            if (desired != appliedInGame) {
                try {
                    Object service = service(leService, adapterInstance.get(null));
                    Object nativeInterface = service == null ? null : leNativeInterface.get(service);
                    // On a missing service or a failure appliedInGame stays unchanged and the
                    // method returns before describeScene, so the error remains in sceneDecision.
                    if (nativeInterface == null) {
                        sceneDecision = "LE Audio service unavailable";
                        return;
                    }
                    leSetInGameNative.invoke(nativeInterface, desired);
                    appliedInGame = desired;
                    report(Log.INFO, "LE Audio in-game state set to " + desired);
                } catch (ReflectiveOperationException | RuntimeException t) {
                    sceneDecision = "Could not apply scene lock";
                    report(Log.WARN, sceneDecision, t);
                    return;
                }
            }
            describeScene();
        }

        private void describeScene() {
            sceneDecision = "lock=" + (sceneLockedToGame() ? "game" : "follow")
                    + " x4Active=" + x4LeActive
                    + " system=" + systemInGame
                    + " applied=" + appliedInGame;
        }

        /**
         * The reconnect key carries an increasing id; scene and routing changes are applied on the
         * main looper rather than on the preferences callback thread.
         */
        private void onRouteSettingChanged(SharedPreferences preferences, String key) {
            if ("reconnect_request".equals(key)) {
                long request = preferences.getLong(key, 0);
                // Reconnects run one after another on the reconnect handler.
                reconnectHandler.post(() -> startReconnect(request));
                return;
            }
            if ("scene_lock".equals(key)) {
                Handler.createAsync(Looper.getMainLooper()).post(this::applySceneLock);
                return;
            }
            if ("route_enabled".equals(key) || "game_vnd".equals(key)) {
                Handler.createAsync(Looper.getMainLooper()).post(() -> {
                    if (!gameVndEnabled()) {
                        clearGameVnd();
                    }
                    // Turning routing off drops the pending route and HFP retry, resets the
                    // requested group and releases any held A2DP activation.
                    if (!routingEnabled()) {
                        pendingRoute.set(null);
                        hfpRetry.set(null);
                        lastRequestedGroup = INVALID_GROUP;
                        DeferredA2dp deferred = deferredA2dp.get();
                        if (deferred != null) {
                            // Release the held A2DP activation on the active device manager's looper.
                            Handler.createAsync(deferred.handler().getLooper()).post(() -> finishDirectRoute(deferred));
                        }
                    }
                });
            }
        }

        /**
         * Ids must increase: an id at or below the last one is ignored, e.g. 5 after 3 runs and a
         * later 4 is dropped; pending polls of the previous request are removed.
         */
        private void startReconnect(long requestId) {
            if (requestId <= reconnectId) {
                return;
            }
            reconnectId = requestId;
            reconnectHandler.removeCallbacksAndMessages(reconnectPolls);
            try {
                Object adapterService = adapterInstance.get(null);
                List<BluetoothDevice> devices = new ArrayList<>();
                if (adapterService != null) {
                    for (Object bonded : (Set<?>) bondedDevices.invoke(adapterService)) {
                        if (bonded instanceof BluetoothDevice
                                && TARGET_NAME.equals(((BluetoothDevice) bonded).getName())) {
                            devices.add((BluetoothDevice) bonded);
                        }
                    }
                }
                // FAILED means the adapter service was unavailable; NO_DEVICE means no bonded
                // device has the target name.
                if (devices.isEmpty()) {
                    reconnectState(requestId, adapterService == null ? "FAILED" : "NO_DEVICE");
                    return;
                }
                reconnectState(requestId, "DISCONNECTING");
                for (BluetoothDevice device : devices) {
                    disconnectProfiles.invoke(adapterService, device, USER_DISCONNECT_REASON);
                }
                // Deadlines use uptimeMillis, the clock Handler delays are measured in.
                long deadline = SystemClock.uptimeMillis() + RECONNECT_DISCONNECT_TIMEOUT_MS;
                reconnectHandler.postDelayed(
                        () -> awaitDisconnect(requestId, adapterService, devices, deadline),
                        reconnectPolls, RECONNECT_POLL_MS);
            } catch (ReflectiveOperationException | RuntimeException t) {
                reconnectState(requestId, "FAILED");
                report(Log.WARN, "Could not disconnect X4", t);
            }
        }

        /**
         * Connecting starts once no device is connected or the 6 s deadline passes, even if a
         * device is still connected at that point.
         */
        private void awaitDisconnect(long requestId, Object adapterService,
                                     List<BluetoothDevice> devices, long deadline) {
            if (requestId != reconnectId) {
                return;
            }
            try {
                if (!anyConnected(adapterService, devices) || SystemClock.uptimeMillis() >= deadline) {
                    reconnectState(requestId, "CONNECTING");
                    for (BluetoothDevice device : devices) {
                        connectProfiles.invoke(adapterService, device);
                    }
                    long connectDeadline = SystemClock.uptimeMillis() + RECONNECT_CONNECT_TIMEOUT_MS;
                    reconnectHandler.postDelayed(
                            () -> awaitConnect(requestId, adapterService, devices, connectDeadline),
                            reconnectPolls, RECONNECT_POLL_MS);
                    return;
                }
                reconnectHandler.postDelayed(
                        () -> awaitDisconnect(requestId, adapterService, devices, deadline),
                        reconnectPolls, RECONNECT_POLL_MS);
            } catch (ReflectiveOperationException | RuntimeException t) {
                reconnectState(requestId, "FAILED");
                report(Log.WARN, "Could not reconnect X4", t);
            }
        }

        /**
         * DONE as soon as any listed device reports connected, TIMEOUT after 15 s, otherwise it
         * polls again; a newer request id stops the chain.
         */
        private void awaitConnect(long requestId, Object adapterService,
                                  List<BluetoothDevice> devices, long deadline) {
            if (requestId != reconnectId) {
                return;
            }
            try {
                if (anyConnected(adapterService, devices)) {
                    reconnectState(requestId, "DONE");
                } else if (SystemClock.uptimeMillis() >= deadline) {
                    reconnectState(requestId, "TIMEOUT");
                } else {
                    reconnectHandler.postDelayed(
                            () -> awaitConnect(requestId, adapterService, devices, deadline),
                            reconnectPolls, RECONNECT_POLL_MS);
                }
            } catch (ReflectiveOperationException | RuntimeException t) {
                reconnectState(requestId, "FAILED");
                report(Log.WARN, "Could not check X4 connection", t);
            }
        }

        private boolean anyConnected(Object adapterService,
                                     List<BluetoothDevice> devices) throws ReflectiveOperationException {
            for (BluetoothDevice device : devices) {
                if (flag(deviceConnected, adapterService, device)) {
                    return true;
                }
            }
            return false;
        }

        private void reconnectState(long requestId, String state) {
            reconnectStatus = requestId + " " + state;
            report(Log.INFO, "X4 reconnect " + reconnectStatus);
        }

        // Requests WALT ahead of an X4 LE Audio connection.
        void prepareGameVnd(Object nativeInterface, BluetoothDevice connectedDevice) {
            // Runs only with Game_Vnd enabled; the LE address is mapped to its classic device via
            // findBrDevice, falling back to the device itself.
            if (connectedDevice == null || !gameVndEnabled()) {
                return;
            }
            try {
                BluetoothDevice classic = (BluetoothDevice) findBrDevice.invoke(connectedDevice);
                if (classic == null) {
                    classic = connectedDevice;
                }
                if (!TARGET_NAME.equals(classic.getName())) {
                    return;
                }
                Object adapterService = leNativeAdapter.get(nativeInterface);
                Object admInstance = adapterAdm.get(adapterService);
                Handler admHandler = admInstance == null ? null : (Handler) handler.get(admInstance);
                if (admHandler == null) {
                    return;
                }
                Object a2dp = service(a2dpService, adapterService);
                Object extension = admExtension.get(admInstance);
                if (a2dp == null || extension == null) {
                    return;
                }
                Object active = a2dpActive.invoke(a2dp);
                // Proceeds only when no other device is the A2DP active device and no route
                // blocker applies, and the dual-mode manager says dual connection is needed and
                // not occupied.
                if ((active != null && !classic.equals(active))
                        || routeBlocker(admInstance, (Context) adapterService, extension) != null) {
                    return;
                }
                VendorBindings vendorBindings = vendorBindings(extension);
                Object dualMode = vendorBindings.dualInstance.get(null);
                if (dualMode == null || !flag(vendorBindings.dualNeeded, dualMode, classic)
                        || flag(vendorBindings.occupied, dualMode, classic)) {
                    return;
                }
                // No lead yet and an expiry handler, so the request lapses after
                // WALT_PREPARE_TIMEOUT_MS unless reevaluate's request with a lead claims it.
                requestGameVnd(extension, a2dp, classic, null, admHandler);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError t) {
                report(Log.WARN, "Could not prepare WALT before X4 LE connection", t);
            }
        }

        /**
         * A call for the device already held only records the lead and retries the earbud
         * notification; a new request sets the mode, sends the game codec config and notifies the
         * earbuds.
         */
        private synchronized void requestGameVnd(Object extension, Object a2dp,
                                                 BluetoothDevice classic, BluetoothDevice lead,
                                                 Handler expiryHandler) {
            if (!gameVndEnabled()) {
                clearGameVnd();
                gameVndDecision = "Off";
                return;
            }
            if (classic.equals(gameVndClassic)) {
                if (lead != null) {
                    gameVndLead = lead;
                }
                notifyEarbudWalt(a2dp, classic);
                return;
            }
            if (extension == null) {
                return;
            }
            try {
                if (gameVnd == null) {
                    gameVnd = new GameVndControl(extension.getClass().getClassLoader());
                }
                // A request made before the LE route exists expires unless an LE lead claims it.
                if (expiryHandler != null) {
                    // Each armed expiry gets a new id; the task compares it so an expiry armed
                    // before a clear or a newer request does nothing.
                    long requestId = ++gameVndRequestId;
                    boolean armed = Handler.createAsync(expiryHandler.getLooper()).postDelayed(
                            () -> expireUnclaimedGameVnd(requestId), WALT_PREPARE_TIMEOUT_MS);
                    // A rejected post returns before any state changes, so no request is held
                    // without its expiry.
                    if (!armed) {
                        return;
                    }
                }
                gameVnd.setMode(false, true);
                gameVndClassic = classic;
                gameVndLead = lead;
                gameVndDecision = expiryHandler == null
                        ? "Requested WALT for active X4 route" : "Requested WALT before X4 LE routing";
                report(Log.INFO, gameVndDecision);
                applyGameCodecConfig(true);
                notifyEarbudWalt(a2dp, classic);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError t) {
                // After a failure no request is recorded as held, so clearGameVnd will not try to
                // release it.
                gameVndClassic = null;
                gameVndLead = null;
                gameVndDecision = "Could not request WALT";
                report(Log.WARN, gameVndDecision, t);
            }
        }

        /**
         * Sends once per device until cleared and only while its A2DP is connected; otherwise a
         * later request call tries again.
         */
        private void notifyEarbudWalt(Object a2dp, BluetoothDevice classic) {
            if (classic.equals(gameVndRemote)) {
                return;
            }
            try {
                if ((int) a2dpConnectionState.invoke(a2dp, classic) == BluetoothProfile.STATE_CONNECTED) {
                    gameVnd.sendEarbudMode(classic, true);
                    gameVndRemote = classic;
                    gameVndRemoteDecision = "Requested earbud WALT for X4";
                    report(Log.INFO, gameVndRemoteDecision);
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError t) {
                gameVndRemoteDecision = "Could not request earbud WALT";
                report(Log.WARN, gameVndRemoteDecision, t);
            }
        }

        private synchronized void expireUnclaimedGameVnd(long requestId) {
            // Releases only if this expiry is still current and no LE lead has claimed the
            // request.
            if (requestId == gameVndRequestId && gameVndLead == null) {
                clearGameVnd();
            }
        }

        synchronized void clearGameVndForOtherDevice(BluetoothDevice selected) {
            // Keeps the request when the selected device is the held classic device or its
            // claiming lead; any other selection releases it.
            if (selected == null || gameVndClassic == null || gameVndClassic.equals(selected)
                    || selected.equals(gameVndLead)) {
                return;
            }
            clearGameVnd();
        }

        /**
         * Restores the mode from the system's real game mode property and its own WALT state; if a
         * vendor call throws, the held device stays set so a later clear tries again.
         */
        private synchronized void clearGameVnd() {
            if (gameVndClassic == null) {
                return;
            }
            try {
                boolean realGameMode = flag(propertyBoolean, null,
                        "persist.bluetooth.real.gamemode", false);
                boolean systemWalt = gameVnd.isSystemWalt();
                gameVnd.setMode(realGameMode, systemWalt);
                gameVndRequestId++;
                gameVndClassic = null;
                gameVndLead = null;
                gameVndDecision = "Released X4 WALT request";
                // Under system game mode the codec config is left alone and only marked not
                // applied; otherwise the media config is sent if the game one was.
                if (realGameMode) {
                    gameCodecApplied = false;
                    gameCodecDecision = "Left to system game mode";
                } else {
                    applyGameCodecConfig(false);
                }
                if (gameVndRemote != null) {
                    try {
                        gameVnd.sendEarbudMode(gameVndRemote, systemWalt);
                        gameVndRemoteDecision = "Requested restore of X4 earbud WALT";
                    } catch (ReflectiveOperationException | RuntimeException | LinkageError t) {
                        gameVndRemoteDecision = "Could not request restore of X4 earbud WALT";
                        report(Log.WARN, gameVndRemoteDecision, t);
                    } finally {
                        // The earbud record is cleared even when the restore fails, so it is not
                        // resent on every clear.
                        gameVndRemote = null;
                    }
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError t) {
                gameVndDecision = "Could not release WALT";
                report(Log.WARN, gameVndDecision, t);
            }
        }

        /**
         * Enabling always sends; disabling sends only after an earlier enable, so a clear without
         * a prior request sends nothing.
         */
        private void applyGameCodecConfig(boolean enabled) {
            if (!enabled && !gameCodecApplied) {
                return;
            }
            try {
                Context context = (Context) adapterInstance.get(null);
                if (context == null) {
                    gameCodecDecision = "Adapter service unavailable";
                    return;
                }
                Intent intent = new Intent(QTI_UPDATE_CODEC_CONFIG)
                        .putExtra("qti.bluetooth.extra.CODEC_ID", "LC3")
                        .putExtra("qti.bluetooth.extra.CODEC_CONFIG",
                                enabled ? "GCP_TX" : "MEDIA_TX")
                        .putExtra("qti.bluetooth.extra.CHANNEL_MODE", "STEREO");
                // Broadcasts to all users, then sets the matching audio parameter when the
                // AudioManager is available.
                context.sendBroadcastAsUser(intent, allUsers());
                AudioManager audio = context.getSystemService(AudioManager.class);
                if (audio != null) {
                    audio.setParameters(enabled ? "AudioGameMode=2" : "AudioGameMode=0");
                }
                gameCodecApplied = enabled;
                gameCodecDecision = enabled ? "GCP_TX, AudioGameMode=2" : "MEDIA_TX, AudioGameMode=0";
                report(Log.INFO, "Game_Vnd codec config: " + gameCodecDecision);
            } catch (ReflectiveOperationException | RuntimeException t) {
                gameCodecDecision = "Could not apply codec config";
                report(Log.WARN, gameCodecDecision, t);
            }
        }

        /**
         * Reads UserHandle.ALL by reflection and falls back to the process's own user if the field
         * cannot be read.
         */
        private UserHandle allUsers() {
            try {
                return (UserHandle) UserHandle.class.getField("ALL").get(null);
            } catch (ReflectiveOperationException | RuntimeException t) {
                return android.os.Process.myUserHandle();
            }
        }

        // Holds the X4 A2DP activation for a while so the LE Audio route can be tried first.
        boolean deferA2dp(Object admInstance, Object a2dp, BluetoothDevice device) throws ReflectiveOperationException {
            // Returning true makes the A2DP hook refuse the activation; a deferral held for a
            // different device is dropped first.
            if (admInstance == null || device == null || !routingEnabled()) {
                return false;
            }
            DeferredA2dp current = deferredA2dp.get();
            if (current != null && !current.device().equals(device)) {
                deferredA2dp.compareAndSet(current, null);
            }
            // Only the target is held, and only when no A2DP device is active yet.
            if (!TARGET_NAME.equals(device.getName()) || a2dpActive.invoke(a2dp) != null) {
                return false;
            }

            Object adapterService = adapter.get(admInstance);
            AudioManager audio = (AudioManager) audioManager.get(admInstance);
            Object le = service(leService, adapterService);
            if (audio == null || audio.getMode() != AudioManager.MODE_NORMAL || le == null
                    || gameModeActive((Context) adapterService)) {
                return false;
            }

            synchronized (queueLock) {
                if (!routingEnabled()) {
                    return false;
                }
                DeferredA2dp existing = deferredA2dp.get();
                if (existing != null) {
                    // A repeat activation for the same manager and device is also refused while
                    // held; any other device passes through.
                    return existing.adm() == admInstance && existing.device().equals(device);
                }
                // Each device is held at most once per A2DP connection, and never when an LE group
                // is already active.
                if (device.equals(directTried) || (int) leActiveGroup.invoke(le) != INVALID_GROUP) {
                    return false;
                }
                Handler admHandler = (Handler) handler.get(admInstance);
                if (admHandler == null) {
                    return false;
                }
                DeferredA2dp request =
                        new DeferredA2dp(admInstance, admHandler, a2dp, device);
                deferredA2dp.set(request);
                // If the replay timer cannot be posted the deferral is undone and the activation
                // proceeds normally.
                if (!Handler.createAsync(admHandler.getLooper())
                        .postDelayed(() -> finishDirectRoute(request), DIRECT_ROUTE_WAIT_MS)) {
                    deferredA2dp.compareAndSet(request, null);
                    return false;
                }
                directTried = device;
                directResult = "Waiting for X4 LE Audio before A2DP";
            }
            // Pre-requests Game_Vnd with expiry on the manager's looper and queues a route check
            // to try the LE group within the wait.
            requestGameVnd(admExtension.get(admInstance), a2dp, device, null,
                    (Handler) handler.get(admInstance));
            schedule(admInstance);
            return true;
        }

        /**
         * The two monitors are taken one after the other, never nested; resetting directTried lets
         * the next connection be held again.
         */
        void onA2dpDisconnected(BluetoothDevice device) {
            synchronized (queueLock) {
                if (device != null && device.equals(directTried)) {
                    directTried = null;
                    deferredA2dp.set(null);
                }
            }
            synchronized (this) {
                if (device != null && device.equals(gameVndClassic)) {
                    clearGameVnd();
                }
            }
        }

        private void finishDirectRoute(DeferredA2dp request) {
            // Only the first of the timer and the routing-off release gets past this
            // compare-and-set.
            if (!deferredA2dp.compareAndSet(request, null)) {
                return;
            }
            try {
                Object admInstance = request.adm();
                // Replay is skipped if the manager's handler changed, another A2DP device became
                // active or the device is no longer A2DP-connected.
                if (handler.get(admInstance) != request.handler()
                        || a2dpActive.invoke(request.a2dp()) != null
                        || (int) a2dpConnectionState.invoke(request.a2dp(), request.device())
                        != BluetoothProfile.STATE_CONNECTED) {
                    directResult = "A2DP replay no longer applicable";
                    return;
                }
                Object le = service(leService, adapter.get(admInstance));
                if (le != null && (int) leActiveGroup.invoke(le) != INVALID_GROUP) {
                    directResult = "LE Audio active at the end of the A2DP wait";
                    return;
                }
                // The held Game_Vnd request is released before falling back to A2DP, and
                // directResult records whether the manager accepted it.
                clearGameVnd();
                directResult = "A2DP fallback accepted="
                        + flag(restoreA2dp, admInstance, request.device(), false);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError t) {
                lastFailure = t + " cause=" + t.getCause();
                report(Log.WARN, "Could not finish direct X4 route selection", t);
            }
        }

        /**
         * Debounces per manager handler: while a check is queued further calls return, so three
         * events within 250 ms yield one reevaluate.
         */
        void schedule(Object admInstance) {
            if (admInstance == null || !routingEnabled()) {
                return;
            }
            try {
                Handler admHandler = (Handler) handler.get(admInstance);
                if (admHandler == null) {
                    report(Log.INFO, "Route check skipped: active device handler not ready");
                    return;
                }
                synchronized (queueLock) {
                    // A call with a different manager handler posts its own task and replaces
                    // queuedHandler; the earlier task then sees the mismatch and skips its
                    // reevaluate.
                    if (queuedHandler == admHandler) {
                        return;
                    }
                    Looper looper = admHandler.getLooper();
                    if (routeHandler == null || routeHandler.getLooper() != looper) {
                        routeHandler = Handler.createAsync(looper);
                    }
                    boolean posted = routeHandler.postDelayed(() -> {
                        synchronized (queueLock) {
                            if (queuedHandler != admHandler) {
                                return;
                            }
                            // queuedHandler is cleared before reevaluate runs, so an event raised
                            // during the check queues a new one.
                            queuedHandler = null;
                        }
                        reevaluate(admInstance, admHandler);
                    }, ROUTE_SETTLE_MS);
                    if (posted) {
                        queuedHandler = admHandler;
                        scheduled.incrementAndGet();
                    } else {
                        lastFailure = "Route handler rejected task";
                    }
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError t) {
                lastFailure = t.toString();
                report(Log.WARN, "Could not queue route check", t);
            }
        }

        /**
         * Returns true only to suppress a deactivation; it acts only when the removed group is the
         * one last requested and still active.
         */
        boolean handleLeRemoval(Object leService, boolean active) {
            if (!routingEnabled()) {
                return false;
            }
            if (active && keepLeThroughGameExit()) {
                return true;
            }
            try {
                int requestedGroup = lastRequestedGroup;
                if (requestedGroup == INVALID_GROUP
                        || (int) leActiveGroup.invoke(leService) != requestedGroup) {
                    return false;
                }
                PendingRoute pending = pendingRoute.get();
                StringBuilder line = new StringBuilder("Group ")
                        .append(requestedGroup).append(" deactivation");
                boolean gameExit = false;
                boolean lowLatency = false;
                boolean restoringAudio = false;
                boolean hfpResume = false;
                boolean lowLatencyExit = false;
                // Scans the stack to classify the removal: game exit, low latency mode change, LE
                // restore, HFP handling or low latency exit.
                for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
                    String name = frame.getClassName();
                    String method = frame.getMethodName();
                    if (name.startsWith("com.oplus.bluetooth.")
                            || name.startsWith("com.android.bluetooth.")) {
                        line.append(" <- ").append(name)
                                .append('.').append(method);
                    }
                    gameExit |= name.equals(LOW_LATENCY_STATE_MACHINE + "$NormalState")
                            && method.equals("enter");
                    lowLatency |= name.equals(LOW_LATENCY_STATE_MACHINE + "$BaseState")
                            && method.equals("processLowLatencyModeChanged");
                    restoringAudio |= name.equals(LOW_LATENCY_STATE_MACHINE)
                            && method.equals("setActiveDeviceForLea");
                    hfpResume |= name.equals("com.android.bluetooth.btservice.ActiveDeviceManager")
                            && (method.equals("handleHfpConnected")
                            || method.equals("handleHfpActiveDeviceChanged"));
                    lowLatencyExit |= name.equals(LOW_LATENCY_STATE_MACHINE + "$LowLatencyState")
                            && method.equals("processExitLowLatency");
                }
                boolean matchingRoute = pending != null
                        && pending.le() == leService
                        && pending.group() == requestedGroup
                        && pendingRoute.get() == pending
                        && canKeepRoute(pending);
                // Suppression needs a still-keepable pending route, an active-device request, all
                // three game exit frames, and succeeds once per pending route.
                boolean suppress = matchingRoute && routingEnabled() && active
                        && gameExit && lowLatency && restoringAudio
                        && pending.startupFallbackSuppressed().compareAndSet(false, true);
                // Evaluated left to right, the compare-and-set drops a pending route for this
                // service and group on every unsuppressed removal; only an HFP-caused one that was
                // not itself a retry is saved for reevaluate.
                if (!suppress && pending != null && pending.le() == leService
                        && pending.group() == requestedGroup
                        && pendingRoute.compareAndSet(pending, null)
                        && matchingRoute && hfpResume && !pending.retry()) {
                    hfpRetry.set(pending);
                }
                lastRemoval = (suppress ? "Suppressed startup fallback: " : "Allowed: ") + line;
                if (!suppress) {
                    clearGameVnd();
                }
                // Resetting lastRequestedGroup lets reevaluate request the same group again, after
                // the settle delay for a low latency exit.
                if (!suppress && lowLatencyExit) {
                    lowLatencyExitAt = SystemClock.elapsedRealtime();
                    lastRequestedGroup = INVALID_GROUP;
                    lastRemoval = "Will route X4 back to LE Audio after game low latency exit. "
                            + lastRemoval;
                } else if (!suppress && hfpResume) {
                    lastRequestedGroup = INVALID_GROUP;
                    lastRemoval = "Will route X4 back to LE Audio after HFP setup. " + lastRemoval;
                }
                report(Log.INFO, lastRemoval);
                return suppress;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError t) {
                lastFailure = t + " cause=" + t.getCause();
                report(Log.WARN, "Could not check LE deactivation", t);
                return false;
            }
        }

        /**
         * The route is keepable within 3 s of its request, e.g. started at 10000 ms it is still
         * keepable at 12500 ms, in normal audio mode, without wired output or game mode, and while
         * the lead is connected in the same group.
         */
        private boolean canKeepRoute(PendingRoute pending) throws ReflectiveOperationException {
            if (SystemClock.elapsedRealtime() - pending.startedAt() > STARTUP_FALLBACK_WINDOW_MS
                    || pending.audio().getMode() != AudioManager.MODE_NORMAL
                    || pending.wiredOutput().getBoolean(pending.extension())
                    || gameModeActive(pending.context())) {
                return false;
            }
            BluetoothDevice active = (BluetoothDevice) a2dpActive.invoke(pending.a2dp());
            return (active == null || active.equals(pending.classic()))
                    && ((int) leConnectionState.invoke(pending.le(), pending.lead())
                    == BluetoothProfile.STATE_CONNECTED)
                    && ((int) leGroup.invoke(pending.le(), pending.lead()) == pending.group());
        }

        /**
         * Drops the retry only when it belongs to the disconnected classic device.
         */
        void clearHfpRetry(BluetoothDevice device) {
            PendingRoute pending = hfpRetry.get();
            if (pending != null && pending.classic().equals(device)) {
                hfpRetry.compareAndSet(pending, null);
            }
        }

        /**
         * Checks gates in order and stops at the first one that fails, each recording its reason;
         * only after all pass does it request the LE group.
         */
        private void reevaluate(Object admInstance, Handler admHandler) {
            executed.incrementAndGet();
            try {
                if (!routingEnabled()) {
                    return;
                }
                if (handler.get(admInstance) != admHandler) {
                    decision("Active device handler changed");
                    return;
                }
                Object adapterService = adapter.get(admInstance);
                Object a2dp = service(a2dpService, adapterService);
                Object le = service(leService, adapterService);
                if (a2dp == null || le == null) {
                    decision("Waiting for A2DP and LE Audio services");
                    return;
                }
                BluetoothDevice active = (BluetoothDevice) a2dpActive.invoke(a2dp);
                DeferredA2dp deferred = deferredA2dp.get();
                boolean directA2dp = active == null && deferred != null
                        && deferred.adm() == admInstance && deferred.a2dp() == a2dp;
                // For a held activation the held device stands in for the A2DP active device,
                // provided it is still A2DP-connected.
                if (directA2dp) {
                    active = deferred.device();
                    if ((int) a2dpConnectionState.invoke(a2dp, active)
                            != BluetoothProfile.STATE_CONNECTED) {
                        return;
                    }
                }
                PendingRoute retry = hfpRetry.get();
                // A retry lapses after 8 s or when another classic device is active.
                if (retry != null
                        && (SystemClock.elapsedRealtime() - retry.startedAt() > HFP_RETRY_WINDOW_MS
                        || (active != null && !active.equals(retry.classic())))) {
                    hfpRetry.compareAndSet(retry, null);
                    retry = null;
                }
                if (active == null || !TARGET_NAME.equals(active.getName())) {
                    // Keeps lastRequestedGroup when A2DP has no active device but an LE device is
                    // active, so that route is not requested again.
                    if (active != null || leActive.invoke(admInstance) == null) {
                        lastRequestedGroup = INVALID_GROUP;
                    }
                    decision("Classic media route is not X4");
                    return;
                }
                Object extension = admExtension.get(admInstance);
                if (extension == null) {
                    decision("Waiting for OPLUS route extension");
                    return;
                }
                String block = routeBlocker(admInstance, (Context) adapterService, extension);
                if (block != null) {
                    decision(block);
                    return;
                }

                if ((int) leActiveGroup.invoke(le) != INVALID_GROUP) {
                    decision("An LE Audio group is already active");
                    return;
                }
                // vendor was filled by routeBlocker's vendorBindings call above, so it is not null
                // here.
                Object dualMode = vendor.dualInstance.get(null);
                if (dualMode == null || !flag(vendor.dualNeeded, dualMode, active)) {
                    decision("Waiting for X4 dual connection eligibility");
                    return;
                }
                if (flag(vendor.occupied, dualMode, active)) {
                    decision("X4 SCO/CIS is occupied");
                    return;
                }
                BluetoothDevice lead = findConnectedLead(le, active);
                if (lead == null) {
                    decision("Waiting for a stream-ready X4 LE Audio group");
                    return;
                }

                int group = (int) leGroup.invoke(le, lead);
                // E.g. exit at 50000 ms and now 51200 ms gives 800 ms left, so a new check is
                // scheduled after that time.
                long settle = lowLatencyExitAt + LOW_LATENCY_EXIT_SETTLE_MS
                        - SystemClock.elapsedRealtime();
                if (lowLatencyExitAt != 0 && settle > 0) {
                    decision("Waiting for game low latency exit to settle");
                    Handler.createAsync(admHandler.getLooper())
                            .postDelayed(() -> schedule(admInstance), settle);
                    return;
                }
                boolean retryFallback = retry != null && retry.le() == le
                        && retry.group() == group && retry.classic().equals(active);
                if (group == lastRequestedGroup && !retryFallback) {
                    decision("Already requested X4 group " + group + " for this route");
                    return;
                }
                if (hfpSetupPending(admInstance, adapterService, active)) {
                    decision("Waiting for X4 HFP connection handling");
                    return;
                }
                // The classic route must still be the one this check started from.
                if (directA2dp
                        ? a2dpActive.invoke(a2dp) != null
                        || deferredA2dp.get() != deferred
                        : !active.equals(a2dpActive.invoke(a2dp))) {
                    decision("Classic media route changed before activation");
                    return;
                }
                // The retry is claimed by compare-and-set so only one check uses it.
                if (retryFallback && !hfpRetry.compareAndSet(retry, null)) {
                    return;
                }
                // Recorded even if the request fails, so the same group is not requested again
                // until it is reset.
                lastRequestedGroup = group;
                PendingRoute pending = new PendingRoute(le, a2dp, active, lead, (AudioManager) audioManager.get(admInstance),
                        (Context) adapterService, extension, vendor.wiredOutput, group,
                        SystemClock.elapsedRealtime(), retryFallback, new AtomicBoolean());
                // Published before the request so a removal raised during it finds the pending
                // route.
                pendingRoute.set(pending);
                requestGameVnd(extension, a2dp, active, lead, null);
                boolean accepted = false;
                try {
                    accepted = routingEnabled()
                            && flag(setLeActive, admInstance, lead, false);
                } finally {
                    if (!accepted) {
                        // Drop the pending route and WALT request when the LE request was refused or failed.
                        pendingRoute.compareAndSet(pending, null);
                        clearGameVnd();
                    }
                }
                lastRequest = "X4 group " + group + " LE route request accepted=" + accepted
                        + ", direct=" + directA2dp + ", HFP fallback retry=" + retryFallback;
                decision(lastRequest);
                if (accepted) {
                    Handler verificationHandler = Handler.createAsync(admHandler.getLooper());
                    // The pending route is dropped once the startup fallback window has passed.
                    verificationHandler.postDelayed(
                            () -> verifyActiveGroup(admInstance, admHandler, le, group), VERIFY_DELAY_MS);
                    verificationHandler.postDelayed(() -> pendingRoute.compareAndSet(pending, null),
                            STARTUP_FALLBACK_WINDOW_MS);
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError t) {
                lastFailure = t + " cause=" + t.getCause();
                report(Log.WARN, "X4 route check failed", t);
            }
        }

        /**
         * Reports only when the decision changes, keeping repeated checks out of the log.
         */
        private void decision(String message) {
            if (!message.equals(lastDecision)) {
                lastDecision = message;
                report(Log.INFO, message);
            }
        }

        /**
         * HFP is pending while connecting, or while connected but not yet in the manager's
         * connected list, read under the manager's own lock.
         */
        private boolean hfpSetupPending(Object admInstance, Object adapterService,
                                        BluetoothDevice active) throws ReflectiveOperationException {
            Object headset = service(headsetService, adapterService);
            if (headset == null) {
                return false;
            }
            int state = (int) headsetConnectionState.invoke(headset, active);
            if (state == BluetoothProfile.STATE_CONNECTING) {
                return true;
            }
            synchronized (admLock.get(admInstance)) {
                return state == BluetoothProfile.STATE_CONNECTED
                        && !((List<?>) hfpConnectedDevices.get(admInstance)).contains(active);
            }
        }

        /**
         * The first class loader passed wins; later calls return the cached bindings.
         */
        private synchronized VendorBindings vendorBindings(Object admExtension)
                throws ReflectiveOperationException {
            if (vendor == null) {
                vendor = new VendorBindings(admExtension.getClass().getClassLoader());
            }
            return vendor;
        }

        private synchronized PrerequisiteBindings prerequisiteBindings(Class<?> dualModeClass)
                throws ReflectiveOperationException {
            if (prerequisiteBindings == null) {
                prerequisiteBindings = new PrerequisiteBindings(dualModeClass);
            }
            return prerequisiteBindings;
        }

        /**
         * Returns the first reason found or null; wired output is read from the extension's field.
         */
        private String routeBlocker(Object admInstance, Context context,
                                    Object admExtension) throws ReflectiveOperationException {
            AudioManager audio = (AudioManager) audioManager.get(admInstance);
            if (audio == null || audio.getMode() != AudioManager.MODE_NORMAL) {
                return "Audio mode is not normal";
            }
            if (vendorBindings(admExtension).wiredOutput.getBoolean(admExtension)) {
                return "Wired output is active or cannot be checked";
            }
            if (leActive.invoke(admInstance) != null || !((Set<?>) hearingAids.invoke(admInstance))
                    .isEmpty() || flag(broadcasting, admInstance)) {
                return "An LE Audio, hearing aid or broadcast route is active";
            }
            if (gameModeActive(context)) {
                return "System Bluetooth game mode has not exited";
            }
            return null;
        }

        /**
         * Game mode counts as active when the global debug_gamemode_value setting is nonzero or
         * the real game mode property is true.
         */
        private boolean gameModeActive(Context context) throws ReflectiveOperationException {
            return Settings.Global.getInt(context.getContentResolver(),
                    "debug_gamemode_value", 0) != 0
                    || flag(propertyBoolean, null, "persist.bluetooth.real.gamemode", false);
        }

        /**
         * Accepts connected LE devices in the target's group, the target itself, or one whose
         * classic device is the target, and whose group can stream; two different leads give an
         * ambiguous result of null.
         */
        private BluetoothDevice findConnectedLead(Object leService, BluetoothDevice x4)
                throws ReflectiveOperationException {
            int group = (int) leGroup.invoke(leService, x4);
            BluetoothDevice lead = null;
            for (Object candidate : (List<?>) leConnected.invoke(leService)) {
                if (!(candidate instanceof BluetoothDevice)) {
                    continue;
                }
                int candidateGroup = (int) leGroup.invoke(leService, candidate);
                if (candidateGroup == INVALID_GROUP
                        || (candidateGroup != group && !x4.equals(candidate)
                        && !x4.equals(findBrDevice.invoke(candidate)))
                        || !flag(leStreamAvailable, leService, candidateGroup)) {
                    continue;
                }
                BluetoothDevice groupLead = (BluetoothDevice) leLead.invoke(leService, candidate);
                if (groupLead == null
                        || (int) leGroup.invoke(leService, groupLead) != candidateGroup
                        || (int) leConnectionState.invoke(leService, groupLead)
                        != BluetoothProfile.STATE_CONNECTED) {
                    continue;
                }
                if (lead != null && !lead.equals(groupLead)) {
                    report(Log.WARN, "Ambiguous X4 group; left route unchanged");
                    return null;
                }
                lead = groupLead;
            }
            return lead;
        }

        /**
         * Does nothing if the manager's handler changed; a group that did not become active
         * releases the held Game_Vnd request.
         */
        private void verifyActiveGroup(Object admInstance, Handler admHandler,
                                       Object leService, int group) {
            try {
                if (handler.get(admInstance) != admHandler) {
                    return;
                }
                boolean active = (int) leActiveGroup.invoke(leService) == group;
                if (!active) {
                    clearGameVnd();
                }
                lastVerification = "X4 group " + group + " active in LE Audio service=" + active;
                report(Log.INFO, lastVerification);
            } catch (ReflectiveOperationException | RuntimeException t) {
                report(Log.WARN, "Could not verify LE route", t);
            }
        }

        /**
         * Loads without running static initializers.
         */
        private static Class<?> load(ClassLoader loader, String name)
                throws ClassNotFoundException {
            return Class.forName(name, false, loader);
        }

        /**
         * Only members declared on the class itself are found, not inherited ones.
         */
        private static Field field(Class<?> owner, String name)
                throws NoSuchFieldException {
            Field value = owner.getDeclaredField(name);
            value.setAccessible(true);
            return value;
        }

        private static Method method(Class<?> owner, String name, Class<?>... parameters)
                throws NoSuchMethodException {
            Method value = owner.getDeclaredMethod(name, parameters);
            value.setAccessible(true);
            return value;
        }

        /**
         * A null or non-Boolean result counts as false.
         */
        private static boolean flag(Method method, Object target, Object... arguments)
                throws ReflectiveOperationException {
            return Boolean.TRUE.equals(method.invoke(target, arguments));
        }

        /**
         * The getters return an Optional; empty gives null.
         */
        private static Object service(Method method, Object target)
                throws ReflectiveOperationException {
            return ((Optional<?>) method.invoke(target)).orElse(null);
        }
    }

    /**
     * Vendor dual-mode members shared by reevaluate, routeBlocker and the prerequisite report.
     */
    private static final class VendorBindings {
        final Field wiredOutput;
        final Field dualInstance;
        final Method dualNeeded;
        final Method occupied;

        VendorBindings(ClassLoader classLoader) throws ReflectiveOperationException {
            Class<?> dualMode = RouteHooks.load(classLoader, DUAL_MODE_MANAGER);
            wiredOutput = RouteHooks.field(RouteHooks.load(classLoader, ADM_EXT),
                    "mOplusHasAddedWiredDevice");
            dualInstance = RouteHooks.field(dualMode, "sInstance");
            dualNeeded = RouteHooks.method(dualMode, "isDualConnectionNeeded",
                    BluetoothDevice.class);
            occupied = RouteHooks.method(dualMode, "isEarbudsMultiConnOccupied",
                    BluetoothDevice.class);
        }
    }

    /**
     * Snapshot of an in-flight LE request used by canKeepRoute; startupFallbackSuppressed allows
     * at most one suppression per request.
     */
    private record PendingRoute(Object le, Object a2dp, BluetoothDevice classic,
                                BluetoothDevice lead, AudioManager audio, Context context, Object extension,
                                Field wiredOutput, int group, long startedAt, boolean retry,
                                AtomicBoolean startupFallbackSuppressed) {
    }

    /**
     * Fetches three vendor feature objects from the feature cache by each interface's DEFAULT key;
     * getWaltMode is looked up on the fetched object's runtime class.
     */
    private static final class GameVndControl {
        private final Object channel;
        private final Object latency;
        private final Object smartAudio;
        private final Method setMode;
        private final Method getWalt;
        private final Method sendWalt;

        GameVndControl(ClassLoader vendorLoader) throws ReflectiveOperationException {
            Class<?> featureCache = RouteHooks.load(vendorLoader,
                    "com.oplus.bluetooth.common.OplusFeatureCache");
            Class<?> feature = RouteHooks.load(vendorLoader,
                    "com.oplus.bluetooth.common.IOplusCommonFeature");
            Class<?> nativeChannelType = RouteHooks.load(vendorLoader,
                    "com.oplus.bluetooth.common.interfaces.IOplusBluetoothNativeChannel");
            Class<?> nativeChannelClass = RouteHooks.load(vendorLoader,
                    "com.oplus.bluetooth.feature.nativechannel.OplusBtNativeChannel");
            Class<?> latencyType = RouteHooks.load(vendorLoader,
                    "com.oplus.bluetooth.common.interfaces.IBluetoothA2dpLowLatencyMode");
            Class<?> smartAudioType = RouteHooks.load(vendorLoader,
                    "com.oplus.bluetooth.common.interfaces.IOplusBluetoothSmartAudio");
            Method get = RouteHooks.method(featureCache, "get", feature);
            channel = nativeChannelClass.cast(get.invoke(null,
                    RouteHooks.field(nativeChannelType, "DEFAULT").get(null)));
            latency = get.invoke(null, RouteHooks.field(latencyType,
                    "DEFAULT").get(null));
            smartAudio = get.invoke(null, RouteHooks.field(smartAudioType,
                    "DEFAULT").get(null));
            setMode = RouteHooks.method(nativeChannelClass, "setGameMode",
                    boolean.class, boolean.class);
            getWalt = latency.getClass().getMethod("getWaltMode");
            sendWalt = RouteHooks.method(smartAudioType, "sendWaltMode",
                    BluetoothDevice.class, boolean.class);
        }

        /**
         * Resolves the same classes and members without invoking them; getWaltMode is not checked,
         * since it is only found on a live object.
         */
        static void verify(ClassLoader vendorLoader) throws ReflectiveOperationException {
            RouteHooks.method(RouteHooks.load(vendorLoader,
                    "com.oplus.bluetooth.common.OplusFeatureCache"), "get",
                    RouteHooks.load(vendorLoader,
                            "com.oplus.bluetooth.common.IOplusCommonFeature"));
            for (String name : List.of(
                    "com.oplus.bluetooth.common.interfaces.IOplusBluetoothNativeChannel",
                    "com.oplus.bluetooth.common.interfaces.IBluetoothA2dpLowLatencyMode")) {
                RouteHooks.field(RouteHooks.load(vendorLoader, name), "DEFAULT");
            }
            RouteHooks.method(RouteHooks.load(vendorLoader,
                    "com.oplus.bluetooth.feature.nativechannel.OplusBtNativeChannel"),
                    "setGameMode", boolean.class, boolean.class);
            Class<?> smartAudio = RouteHooks.load(vendorLoader,
                    "com.oplus.bluetooth.common.interfaces.IOplusBluetoothSmartAudio");
            RouteHooks.field(smartAudio, "DEFAULT");
            RouteHooks.method(smartAudio, "sendWaltMode", BluetoothDevice.class,
                    boolean.class);
        }

        void setMode(boolean gameMode, boolean walt)
                throws ReflectiveOperationException {
            setMode.invoke(channel, gameMode, walt);
        }

        boolean isSystemWalt() throws ReflectiveOperationException {
            return RouteHooks.flag(getWalt, latency);
        }

        void sendEarbudMode(BluetoothDevice remote, boolean active)
                throws ReflectiveOperationException {
            sendWalt.invoke(smartAudio, remote, active);
        }
    }

    /**
     * The helper and preference manager field types are used to find their nested members.
     */
    private static final class PrerequisiteBindings {
        final Field featureEnabled;
        final Field powerSave;
        final Field helper;
        final Field preferenceManager;
        final Field installedApps;
        final Method supportDual;
        final Method preference;
        final Method hasLowLatency;
        final Method keyDevice;
        final Method generateKey;

        PrerequisiteBindings(Class<?> dualModeClass) throws ReflectiveOperationException {
            featureEnabled = RouteHooks.field(dualModeClass, "mIsDualModeFeatureEnabled");
            powerSave = RouteHooks.field(dualModeClass, "mIsPowerSaveMode");
            helper = RouteHooks.field(dualModeClass, "mDualModeHelper");
            preferenceManager = RouteHooks.field(dualModeClass, "mPreferenceManager");
            installedApps = RouteHooks.field(helper.getType(), "mInstalledLowLatencyPackages");
            supportDual = RouteHooks.method(dualModeClass, "isSupportDualConnection", BluetoothDevice.class);
            preference = RouteHooks.method(dualModeClass, "getDualConnectionPreference", BluetoothDevice.class);
            hasLowLatency = RouteHooks.method(dualModeClass, "hasLowLatencyPackage");
            keyDevice = RouteHooks.method(dualModeClass, "getPreferenceKeyDevice", BluetoothDevice.class);
            generateKey = RouteHooks.method(preferenceManager.getType(),
                    "generatePreferenceKey", BluetoothDevice.class);
        }
    }

    /**
     * Held A2DP activation; its handler is compared against the manager's current handler before
     * replay.
     */
    private record DeferredA2dp(Object adm, Handler handler, Object a2dp, BluetoothDevice device) {
    }
}
