/* Stand-in for the Bluetooth stack's HFP service (stubs/host): classic call audio. */
package com.android.bluetooth.hfp;

import android.bluetooth.BluetoothDevice;

import com.android.bluetooth.btservice.ProfileService;

public class HeadsetService extends ProfileService {
    @Override public boolean setActiveDevice(BluetoothDevice device) {
        return super.setActiveDevice(device);
    }

    @Override public int getConnectionState(BluetoothDevice device) {
        return super.getConnectionState(device);
    }
}
