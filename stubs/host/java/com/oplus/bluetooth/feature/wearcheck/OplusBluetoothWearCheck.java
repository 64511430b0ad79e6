/*
 * Stand-in for the vendor Bluetooth stack's wear check (stubs/host): earbuds put on return to
 * their classic media route, or in ultra game mode to LE Audio where dual mode needs it.
 */
package com.oplus.bluetooth.feature.wearcheck;

import android.bluetooth.BluetoothAdapter;

import com.oplus.bluetooth.common.interfaces.IOplusBluetoothWearCheck;
import com.oplus.bluetooth.feature.lowlatency.BluetoothLowLatencyService;

import lsposed.LsposedHost;

public class OplusBluetoothWearCheck implements IOplusBluetoothWearCheck {
    private final Object extension;
    private final Object manager;
    private final BluetoothLowLatencyService lowLatency;

    public OplusBluetoothWearCheck(Object extension, Object manager, BluetoothLowLatencyService lowLatency) {
        this.extension = extension;
        this.manager = manager;
        this.lowLatency = lowLatency;
    }

    /** Returns whether a route was chosen. */
    boolean processHeadsetStatusChanged(String address, boolean wearing, boolean switchOff, boolean realWear) {
        if (!wearing || !realWear) return false;
        if (Boolean.TRUE.equals(LsposedHost.through(lowLatency, "isUltraGameMode"))) {
            return Boolean.TRUE.equals(LsposedHost.through(extension,
                    "trySetLeAudioActiveDeviceWhenDualModeNeeded", this, address));
        }
        return Boolean.TRUE.equals(LsposedHost.through(manager, "setA2dpActiveDevice",
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address), false));
    }
}
