/* Stand-in for the vendor Bluetooth stack's native channel feature type (stubs/host). */
package com.oplus.bluetooth.common.interfaces;

import com.oplus.bluetooth.common.IOplusCommonFeature;

public interface IOplusBluetoothNativeChannel extends IOplusCommonFeature {
    IOplusBluetoothNativeChannel DEFAULT = new IOplusBluetoothNativeChannel() {};
}
