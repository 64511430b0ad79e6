/* Stand-in for the vendor Bluetooth stack's wear check type (stubs/host). */
package com.oplus.bluetooth.common.interfaces;

public interface IOplusBluetoothWearCheck {
}
