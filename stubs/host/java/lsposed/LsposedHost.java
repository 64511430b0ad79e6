/*
 * Stand-in for the LSPosed framework that loads a module into the Bluetooth process, which no
 * registry serves (stubs/host). It does its part and no more: creates each module named in
 * META-INF/xposed/java_init.list with its no-arg constructor, attaches itself, makes the
 * callbacks for process com.android.bluetooth with the class loader of the stand-in Bluetooth
 * stack, keeps the hooks the modules install, and runs calls into the stack through them. Remote
 * preferences are the files the manager writes through the stand-in XposedService; logs go to
 * stdout. Robolectric hosts the Android framework it runs on. Calls between the stand-in stack's
 * classes go through the host (through), as hooked calls do on the phone.
 */
package lsposed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import com.android.bluetooth.btservice.ActiveDeviceManager;
import com.android.bluetooth.btservice.AdapterService;
import com.android.bluetooth.le_audio.LeAudioService;
import com.oplus.bluetooth.btservice.OplusActiveDeviceManagerExtImpl;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;
import io.github.libxposed.service.RemotePreferences;

import org.robolectric.Shadows;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LsposedHost implements XposedInterface {
    private static final String BLUETOOTH = "com.android.bluetooth";
    private static volatile LsposedHost current;
    private final Map<Executable, List<Hooker>> hooks = new ConcurrentHashMap<>();
    private final Map<String, BluetoothDevice> devices = new HashMap<>();
    private final Set<BluetoothDevice> classic = ConcurrentHashMap.newKeySet();
    private final AdapterService adapter;

    private LsposedHost(Context context) {
        adapter = new AdapterService(context);
    }

    /**
     * BluetoothDevice.findBrDevice() of the vendor framework (framework.VendorFramework hands it
     * on here): the classic device, of the A2DP and HFP events, that bears the LE device's name.
     */
    public static BluetoothDevice findBrDevice(BluetoothDevice device) {
        LsposedHost host = current;
        if (host == null || host.classic.contains(device)) return null;
        for (BluetoothDevice candidate : host.classic) {
            if (Objects.equals(candidate.getName(), device.getName())) return candidate;
        }
        return null;
    }

    public AdapterService adapter() {
        return adapter;
    }

    /** A call of one stand-in class into another, through the hooks of the running host. */
    public static Object through(Object target, String name, Object... args) {
        try {
            return current.call(target, name, args);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
    }

    /** Loads the modules into the Bluetooth process, then starts its stack through their hooks. */
    public static LsposedHost start(Context context) throws Throwable {
        RemotePreferences.closeAll();
        LsposedHost host = new LsposedHost(context);
        current = host;
        ClassLoader loader = LsposedHost.class.getClassLoader();
        String list;
        try (InputStream in = loader.getResourceAsStream("META-INF/xposed/java_init.list")) {
            list = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        XposedModuleInterface.PackageReadyParam param = new XposedModuleInterface.PackageReadyParam() {
            @Override public String getPackageName() { return BLUETOOTH; }
            @Override public boolean isFirstPackage() { return true; }
            @Override public ClassLoader getClassLoader() { return loader; }
        };
        for (String name : list.trim().split("\\s+")) {
            XposedModule module = (XposedModule) loader.loadClass(name).getDeclaredConstructor().newInstance();
            module.attachFramework(host);
            module.onModuleLoaded(() -> BLUETOOTH);
            module.onPackageLoaded(param);
            module.onPackageReady(param);
        }
        host.call(host.adapter.getActiveDeviceManager(), "start");
        return host;
    }

    @Override public HookBuilder hook(Executable executable) {
        return new HookBuilder() {
            @Override public HookBuilder setExceptionMode(ExceptionMode mode) {
                return this;
            }

            @Override public HookHandle intercept(Hooker hooker) {
                hooks.computeIfAbsent(executable, key -> new CopyOnWriteArrayList<>()).add(hooker);
                return () -> hooks.get(executable).remove(hooker);
            }
        };
    }

    /** A JVM has no inlined code to undo. */
    @Override public boolean deoptimize(Executable executable) {
        return true;
    }

    @Override public void log(int priority, String tag, String message) {
        System.out.println(tag + ": " + message);
    }

    @Override public void log(int priority, String tag, String message, Throwable throwable) {
        System.out.println(tag + ": " + message + " (" + throwable + ")");
    }

    @Override public SharedPreferences getRemotePreferences(String group) {
        return RemotePreferences.of(new File(System.getProperty("encore.xposed.dir"), group + ".properties"));
    }

    /** Calls the named method of the stack through the hooks installed on it. */
    public Object call(Object target, String name, Object... args) throws Throwable {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    return proceed(method, target, args, 0);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private Object proceed(Method method, Object target, Object[] args, int index) throws Throwable {
        List<Hooker> chain = hooks.getOrDefault(method, List.of());
        if (index >= chain.size()) {
            try {
                return method.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
        Chain call = new Chain() {
            @Override public Object proceed() throws Throwable {
                return LsposedHost.this.proceed(method, target, args, index + 1);
            }

            @Override public Object proceed(Object[] newArgs) throws Throwable {
                return LsposedHost.this.proceed(method, target, newArgs, index + 1);
            }

            @Override public Object getArg(int i) { return args[i]; }
            @Override public List<Object> getArgs() { return Arrays.asList(args); }
            @Override public Object getThisObject() { return target; }
        };
        try {
            return chain.get(index).intercept(call);
        } catch (Throwable t) {
            // PROTECTIVE: a hooker that throws is logged and the original runs instead.
            log(Log.ERROR, "LSPosed", "Hook of " + method.getName() + " failed", t);
            return proceed(method, target, args, index + 1);
        }
    }

    /**
     * Runs one scripted event through the hooks and returns what the stack answered, then runs
     * the Bluetooth process's due tasks: "connect|disconnect|active a2dp|hfp|le ADDRESS [NAME]",
     * "game on|off", "pref KEY VALUE" (remote preference route), "wear on|off ADDRESS",
     * "app add|remove PACKAGE" (low latency apps), "lowlatency enter ADDRESS|exit",
     * "pair ADDRESS NAME" (an LE Audio pairing) or "wait MS".
     */
    public Object event(String line) throws Throwable {
        try {
            return eventNow(line.trim().split("\\s+", 4));
        } finally {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Object eventNow(String[] words) throws Throwable {
        Field nativeInterface = LeAudioService.class.getDeclaredField("mNativeInterface");
        nativeInterface.setAccessible(true);
        Object leNative = nativeInterface.get(adapter.getLeAudioService().get());
        OplusActiveDeviceManagerExtImpl vendor = adapter.getActiveDeviceManager().vendor();
        switch (words[0]) {
            case "game": return call(leNative, "setInGame", words[1].equals("on"));
            case "wait":
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(words[1])));
                return words[1] + " ms";
            case "pref": return preference(words[1], words[2]);
            case "wear": return call(vendor.wearCheck, "processHeadsetStatusChanged", words[2], words[1].equals("on"), false, true);
            case "app": return vendor.dualMode.changeLowLatencyPackage(words[2], words[1].equals("add"));
            case "lowlatency": return vendor.lowLatency.stateMachine.sendMessage(words[1].equals("enter"),
                    words.length > 2 ? device(words[2], null) : null);
            case "pair":
                BluetoothDevice paired = device(words[1], words[2] + (words.length > 3 ? " " + words[3] : ""));
                adapter.bond(paired);
                call(vendor.policy, "oplusInitProfilePriorities", false, paired,
                        new ParcelUuid[] {ParcelUuid.fromString("0000184E-0000-1000-8000-00805F9B34FB")});
                return "a2dp=" + adapter.getProfileService(BluetoothProfile.A2DP).getConnectionPolicy(paired)
                        + " le=" + adapter.getProfileService(BluetoothProfile.LE_AUDIO).getConnectionPolicy(paired);
            default: break;
        }
        int profile = words[1].equals("a2dp") ? BluetoothProfile.A2DP
                : words[1].equals("hfp") ? BluetoothProfile.HEADSET : BluetoothProfile.LE_AUDIO;
        BluetoothDevice device = device(words[2], words.length > 3 ? words[3] : null);
        if (profile != BluetoothProfile.LE_AUDIO) classic.add(device);
        ActiveDeviceManager manager = adapter.getActiveDeviceManager();
        if (words[0].equals("active")) {
            Object service = adapter.getProfileService(profile);
            Object done = call(service, "setActiveDevice", device);
            if (Boolean.TRUE.equals(done)) call(manager, "profileActiveDeviceChanged", profile, device);
            return done;
        }
        adapter.bond(device);
        if (profile == BluetoothProfile.LE_AUDIO && words[0].equals("connect")) {
            call(leNative, "connectLeAudio", device);
        }
        int state = words[0].equals("connect") ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED;
        adapter.setConnectionState(profile, device, state);
        if (profile == BluetoothProfile.HEADSET && state == BluetoothProfile.STATE_CONNECTED) {
            call(manager, "handleHfpConnected", device);
        }
        return state;
    }

    private BluetoothDevice device(String address, String name) {
        BluetoothDevice device = devices.computeIfAbsent(address,
                key -> BluetoothAdapter.getDefaultAdapter().getRemoteDevice(key));
        if (name != null) Shadows.shadowOf(device).setName(name);
        return device;
    }

    /** Commits a remote preference of group route: true or false, a number, else text. */
    private Object preference(String key, String value) {
        SharedPreferences.Editor editor = getRemotePreferences("route").edit();
        if (value.equals("true") || value.equals("false")) editor.putBoolean(key, Boolean.parseBoolean(value));
        else if (value.matches("-?\\d+")) editor.putLong(key, Long.parseLong(value));
        else editor.putString(key, value);
        return editor.commit();
    }

    /**
     * The Bluetooth dump through the hooks, written where dumpsys bluetooth_manager of
     * stubs/device prints it, with this process's pid for pidof.
     */
    public String dump() throws Throwable {
        StringWriter text = new StringWriter();
        text.write("Bluetooth Status\n");
        try (PrintWriter writer = new PrintWriter(text)) {
            call(adapter.getActiveDeviceManager(), "dump", writer);
        }
        String device = System.getenv("ENCORE_DEVICE");
        if (device != null) {
            Path dir = Files.createDirectories(Paths.get(device));
            Files.writeString(dir.resolve("bluetooth_manager.txt"), text.toString());
            Files.writeString(dir.resolve("pid." + BLUETOOTH), ProcessHandle.current().pid() + "\n");
        }
        return text.toString();
    }
}
