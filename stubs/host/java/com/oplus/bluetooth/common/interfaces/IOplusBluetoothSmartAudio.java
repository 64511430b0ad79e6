/* Stand-in for the vendor Bluetooth stack's smart audio feature type (stubs/host): commands to the earbuds. */
package com.oplus.bluetooth.common.interfaces;

import android.bluetooth.BluetoothDevice;

import com.oplus.bluetooth.common.IOplusCommonFeature;

public interface IOplusBluetoothSmartAudio extends IOplusCommonFeature {
    IOplusBluetoothSmartAudio DEFAULT = new IOplusBluetoothSmartAudio() {};

    default void sendWaltMode(BluetoothDevice device, boolean walt) {
    }
}
