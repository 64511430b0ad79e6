/* Stand-in for the Bluetooth stack's LE Audio native interface (stubs/host): the calls into the stack's native side. */
package com.android.bluetooth.le_audio;

import android.bluetooth.BluetoothDevice;

import com.android.bluetooth.btservice.AdapterService;

public class LeAudioNativeInterface {
    final AdapterService mAdapterService;
    private volatile boolean inGame;

    public LeAudioNativeInterface(AdapterService adapterService) {
        mAdapterService = adapterService;
    }

    public boolean connectLeAudio(BluetoothDevice device) {
        return device != null;
    }

    public void setInGame(boolean inGame) {
        setInGameNative(inGame);
    }

    void setInGameNative(boolean inGame) {
        this.inGame = inGame;
    }

    public boolean isInGame() {
        return inGame;
    }
}
