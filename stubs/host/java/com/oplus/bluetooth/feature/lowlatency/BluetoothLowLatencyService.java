/*
 * Stand-in for the vendor Bluetooth stack's low latency service (stubs/host): ultra game mode and
 * the system's WALT mode hold while its state machine is in low latency.
 */
package com.oplus.bluetooth.feature.lowlatency;

import com.android.bluetooth.btservice.AdapterService;
import com.oplus.bluetooth.common.interfaces.IBluetoothA2dpLowLatencyMode;

public class BluetoothLowLatencyService implements IBluetoothA2dpLowLatencyMode {
    public final BluetoothLowLatencyStateMachine stateMachine;

    public BluetoothLowLatencyService(Object manager, AdapterService adapter) {
        stateMachine = new BluetoothLowLatencyStateMachine(manager, adapter);
    }

    boolean isUltraGameMode() {
        return stateMachine.inLowLatency();
    }

    @Override public boolean getWaltMode() {
        return stateMachine.inLowLatency();
    }
}
