/*
 * Stand-in for the vendor Bluetooth stack's low latency state machine (stubs/host). Entering low
 * latency for a game puts the earbuds' media on their LE Audio device (mIsLEAudioActive); leaving
 * it, and entering the normal state, gives the media back to the classic device mDevice.
 */
package com.oplus.bluetooth.feature.lowlatency;

import android.bluetooth.BluetoothDevice;
import android.os.Message;

import com.android.bluetooth.btservice.AdapterService;

import lsposed.LsposedHost;

public class BluetoothLowLatencyStateMachine {
    static final int ENTER = 1;
    static final int EXIT = 2;
    volatile BluetoothDevice mDevice;
    volatile boolean mIsLEAudioActive;
    private final Object manager;
    private final AdapterService adapter;
    private final NormalState normal = new NormalState();
    private final LowLatencyState lowLatency = new LowLatencyState();
    private volatile BaseState state = normal;

    BluetoothLowLatencyStateMachine(Object manager, AdapterService adapter) {
        this.manager = manager;
        this.adapter = adapter;
    }

    /** A game enters low latency with the classic device, or leaves it; returns the new state. */
    public String sendMessage(boolean enter, BluetoothDevice device) {
        state.processMessage(Message.obtain(null, enter ? ENTER : EXIT, device));
        return state.getClass().getSimpleName() + " leAudio=" + mIsLEAudioActive;
    }

    boolean inLowLatency() {
        return state == lowLatency;
    }

    private void transitionTo(BaseState next) {
        state = next;
        next.enter();
    }

    /** null ends LE Audio and gives the media back to the classic device. */
    void setActiveDeviceForLea(BluetoothDevice device) {
        LsposedHost.through(manager, "setLeAudioActiveDevice", device, false);
        mIsLEAudioActive = LsposedHost.through(manager, "getLeAudioActiveDevice") != null;
        if (device == null && !mIsLEAudioActive && mDevice != null) {
            LsposedHost.through(manager, "setA2dpActiveDevice", mDevice, false);
        }
    }

    class BaseState {
        void enter() {
        }

        boolean processMessage(Message message) {
            return false;
        }

        void processLowLatencyModeChanged(boolean lowLatencyMode) {
            if (!lowLatencyMode && mIsLEAudioActive) setActiveDeviceForLea(null);
        }
    }

    class NormalState extends BaseState {
        @Override void enter() {
            processLowLatencyModeChanged(false);
        }

        @Override boolean processMessage(Message message) {
            if (message.what != ENTER) return false;
            LsposedHost.through(this, "processEnterLowLatency", (BluetoothDevice) message.obj);
            transitionTo(lowLatency);
            return true;
        }

        void processEnterLowLatency(BluetoothDevice device) {
            mDevice = device;
            for (BluetoothDevice le : adapter.getLeAudioService().get().getConnectedDevices()) {
                if (device.equals(LsposedHost.findBrDevice(le))) {
                    setActiveDeviceForLea(le);
                    return;
                }
            }
        }
    }

    class LowLatencyState extends BaseState {
        @Override void enter() {
            processLowLatencyModeChanged(true);
        }

        @Override boolean processMessage(Message message) {
            if (message.what != EXIT) return false;
            LsposedHost.through(this, "processExitLowLatency");
            transitionTo(normal);
            return true;
        }

        void processExitLowLatency() {
            if (mIsLEAudioActive) setActiveDeviceForLea(null);
        }
    }
}
