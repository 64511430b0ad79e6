/*
 * Stand-in for the vendor Bluetooth stack's dual-mode manager (stubs/host): earbuds bonded both
 * as classic and as LE Audio device support dual connection, which is needed while the feature
 * is on, power saving is off, the user's preference allows it and a low latency app is
 * installed; LE Audio is then only for ultra game mode. sInstance holds the manager.
 */
package com.oplus.bluetooth.btservice;

import android.bluetooth.BluetoothDevice;

import com.android.bluetooth.btservice.AdapterService;
import com.android.bluetooth.le_audio.LeAudioService;
import com.oplus.bluetooth.feature.lowlatency.BluetoothLowLatencyService;

import lsposed.LsposedHost;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class OplusDualModeManagerImpl {
    static volatile OplusDualModeManagerImpl sInstance;
    volatile boolean mIsDualModeFeatureEnabled = true;
    volatile boolean mIsPowerSaveMode;
    final DualModeHelper mDualModeHelper = new DualModeHelper();
    final PreferenceManager mPreferenceManager = new PreferenceManager();
    private final AdapterService adapter;
    private final BluetoothLowLatencyService lowLatency;

    OplusDualModeManagerImpl(AdapterService adapter, BluetoothLowLatencyService lowLatency) {
        this.adapter = adapter;
        this.lowLatency = lowLatency;
        sInstance = this;
    }

    static final class DualModeHelper {
        final Set<String> mInstalledLowLatencyPackages = Collections.synchronizedSet(new HashSet<>());
    }

    static final class PreferenceManager {
        final Map<String, Boolean> preferences = new ConcurrentHashMap<>();

        String generatePreferenceKey(BluetoothDevice device) {
            return "dual_connection_" + device.getAddress();
        }
    }

    boolean isSupportDualConnection(BluetoothDevice device) {
        for (BluetoothDevice bonded : adapter.getBondedDevices()) {
            if (!bonded.equals(device) && bonded.getName() != null && bonded.getName().equals(device.getName())) return true;
        }
        return false;
    }

    BluetoothDevice getPreferenceKeyDevice(BluetoothDevice device) {
        BluetoothDevice classic = LsposedHost.findBrDevice(device);
        return classic == null ? device : classic;
    }

    boolean getDualConnectionPreference(BluetoothDevice device) {
        return mPreferenceManager.preferences.getOrDefault(
                mPreferenceManager.generatePreferenceKey(getPreferenceKeyDevice(device)), true);
    }

    boolean hasLowLatencyPackage() {
        return !mDualModeHelper.mInstalledLowLatencyPackages.isEmpty();
    }

    boolean isDualConnectionNeeded(BluetoothDevice device) {
        return mIsDualModeFeatureEnabled && !mIsPowerSaveMode && isSupportDualConnection(device)
                && getDualConnectionPreference(device)
                && Boolean.TRUE.equals(LsposedHost.through(this, "hasLowLatencyPackage"));
    }

    /** Another phone holding the earbuds' SCO or CIS; the stand-in earbuds serve this phone alone. */
    boolean isEarbudsMultiConnOccupied(BluetoothDevice device) {
        return false;
    }

    /** Where dual connection is needed, LE Audio is only for ultra game mode. */
    boolean needLeaActive(BluetoothDevice device) {
        return !Boolean.TRUE.equals(LsposedHost.through(this, "isDualConnectionNeeded", device))
                || Boolean.TRUE.equals(LsposedHost.through(lowLatency, "isUltraGameMode"));
    }

    /** The last low latency app removed: dual-mode earbuds no longer need their LE Audio link. */
    void onLowLatencyPackageChanged(boolean hadPackages, boolean hasPackages) {
        if (!hadPackages || hasPackages) return;
        LeAudioService le = adapter.getLeAudioService().get();
        for (BluetoothDevice device : le.getConnectedDevices()) {
            if (isSupportDualConnection(device)) LsposedHost.through(le, "disconnect", device);
        }
    }

    /** A low latency app installed or removed; returns the installed apps. */
    public Set<String> changeLowLatencyPackage(String name, boolean added) {
        Set<String> apps = mDualModeHelper.mInstalledLowLatencyPackages;
        boolean had = !apps.isEmpty();
        if (added) apps.add(name); else apps.remove(name);
        LsposedHost.through(this, "onLowLatencyPackageChanged", had, !apps.isEmpty());
        return Set.copyOf(apps);
    }
}
