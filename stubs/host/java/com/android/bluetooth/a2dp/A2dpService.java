/* Stand-in for the Bluetooth stack's A2DP service (stubs/host): classic media audio. */
package com.android.bluetooth.a2dp;

import android.bluetooth.BluetoothDevice;

import com.android.bluetooth.btservice.ActiveDeviceManager;
import com.android.bluetooth.btservice.ProfileService;

public class A2dpService extends ProfileService {
    final ActiveDeviceManager mActiveDeviceManager;

    public A2dpService(ActiveDeviceManager activeDeviceManager) {
        mActiveDeviceManager = activeDeviceManager;
    }

    /**
     * Only records the device here, while the real service also switches audio routing.
     */
    @Override public boolean setActiveDevice(BluetoothDevice device) {
        return super.setActiveDevice(device);
    }

    @Override public BluetoothDevice getActiveDevice() {
        return super.getActiveDevice();
    }

    @Override public int getConnectionState(BluetoothDevice device) {
        return super.getConnectionState(device);
    }
}
