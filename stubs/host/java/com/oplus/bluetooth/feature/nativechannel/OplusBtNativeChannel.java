/*
 * Stand-in for the vendor Bluetooth stack's native channel (stubs/host): keeps the game and WALT
 * mode set for the stack's native side and the WALT mode sent to each pair of earbuds.
 */
package com.oplus.bluetooth.feature.nativechannel;

import android.bluetooth.BluetoothDevice;

import com.oplus.bluetooth.common.interfaces.IOplusBluetoothNativeChannel;
import com.oplus.bluetooth.common.interfaces.IOplusBluetoothSmartAudio;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OplusBtNativeChannel implements IOplusBluetoothNativeChannel, IOplusBluetoothSmartAudio {
    public volatile boolean gameMode;
    public volatile boolean walt;
    public final Map<String, Boolean> earbudWalt = new ConcurrentHashMap<>();

    public void setGameMode(boolean gameMode, boolean walt) {
        this.gameMode = gameMode;
        this.walt = walt;
    }

    @Override public void sendWaltMode(BluetoothDevice device, boolean walt) {
        earbudWalt.put(device.getAddress(), walt);
    }
}
