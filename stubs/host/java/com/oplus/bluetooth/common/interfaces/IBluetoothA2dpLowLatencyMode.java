/* Stand-in for the vendor Bluetooth stack's low latency mode feature type (stubs/host): the system's WALT state. */
package com.oplus.bluetooth.common.interfaces;

import com.oplus.bluetooth.common.IOplusCommonFeature;

public interface IBluetoothA2dpLowLatencyMode extends IOplusCommonFeature {
    IBluetoothA2dpLowLatencyMode DEFAULT = new IBluetoothA2dpLowLatencyMode() {};

    default boolean getWaltMode() {
        return false;
    }
}
