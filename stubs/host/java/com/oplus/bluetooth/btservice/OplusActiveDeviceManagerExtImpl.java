/*
 * Stand-in for the vendor extension of the Bluetooth stack's ActiveDeviceManager (stubs/host):
 * owns the vendor features, and makes a connected LE Audio device active only when the dual-mode
 * manager says it needs LE Audio. mOplusHasAddedWiredDevice is true while wired audio is in use.
 */
package com.oplus.bluetooth.btservice;

import android.bluetooth.BluetoothDevice;

import com.android.bluetooth.btservice.AdapterService;
import com.oplus.bluetooth.common.OplusFeatureCache;
import com.oplus.bluetooth.common.interfaces.IBluetoothA2dpLowLatencyMode;
import com.oplus.bluetooth.common.interfaces.IOplusBluetoothNativeChannel;
import com.oplus.bluetooth.common.interfaces.IOplusBluetoothSmartAudio;
import com.oplus.bluetooth.common.interfaces.IOplusBluetoothWearCheck;
import com.oplus.bluetooth.feature.lowlatency.BluetoothLowLatencyService;
import com.oplus.bluetooth.feature.nativechannel.OplusBtNativeChannel;
import com.oplus.bluetooth.feature.wearcheck.OplusBluetoothWearCheck;
import com.oplus.bluetooth.leaudio.OplusLeAudioPhonePolicyExt;

import lsposed.LsposedHost;

public class OplusActiveDeviceManagerExtImpl {
    public final OplusDualModeManagerImpl dualMode;
    public final BluetoothLowLatencyService lowLatency;
    public final OplusBluetoothWearCheck wearCheck;
    public final OplusLeAudioPhonePolicyExt policy;
    public final OplusBtNativeChannel nativeChannel = new OplusBtNativeChannel();
    volatile boolean mOplusHasAddedWiredDevice;
    private final Object manager;
    private final AdapterService adapter;

    public OplusActiveDeviceManagerExtImpl(Object manager, AdapterService adapter) {
        this.manager = manager;
        this.adapter = adapter;
        lowLatency = new BluetoothLowLatencyService(manager, adapter);
        dualMode = new OplusDualModeManagerImpl(adapter, lowLatency);
        wearCheck = new OplusBluetoothWearCheck(this, manager, lowLatency);
        policy = new OplusLeAudioPhonePolicyExt(adapter);
        OplusFeatureCache.register(IOplusBluetoothNativeChannel.class, nativeChannel);
        OplusFeatureCache.register(IOplusBluetoothSmartAudio.class, nativeChannel);
        OplusFeatureCache.register(IBluetoothA2dpLowLatencyMode.class, lowLatency);
    }

    /** An LE Audio device connected; returns whether it became the active device. */
    boolean oplusHandleLeaConnected(BluetoothDevice device) {
        return Boolean.TRUE.equals(LsposedHost.through(dualMode, "needLeaActive", device))
                && Boolean.TRUE.equals(LsposedHost.through(manager, "setLeAudioActiveDevice", device, false));
    }

    /** The earbuds of the address were put on: their connected LE Audio device, where needed. */
    boolean trySetLeAudioActiveDeviceWhenDualModeNeeded(IOplusBluetoothWearCheck wearCheck, String address) {
        for (BluetoothDevice le : adapter.getLeAudioService().get().getConnectedDevices()) {
            BluetoothDevice classic = LsposedHost.findBrDevice(le);
            if (le.getAddress().equals(address) || classic != null && classic.getAddress().equals(address)) {
                return oplusHandleLeaConnected(le);
            }
        }
        return false;
    }
}
