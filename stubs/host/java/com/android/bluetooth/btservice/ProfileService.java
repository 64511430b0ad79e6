/*
 * Stand-in for the Bluetooth stack's ProfileService (stubs/host): the connection state, connection
 * policy and active device one profile keeps. The module binds members declared on each service,
 * so the services declare those and pass on to this.
 */
package com.android.bluetooth.btservice;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class ProfileService {
    private final Map<BluetoothDevice, Integer> states = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<BluetoothDevice, Integer> policies = Collections.synchronizedMap(new LinkedHashMap<>());
    private volatile BluetoothDevice active;

    public int getConnectionPolicy(BluetoothDevice device) {
        return policies.getOrDefault(device, BluetoothProfile.CONNECTION_POLICY_ALLOWED);
    }

    public void setConnectionPolicy(BluetoothDevice device, int policy) {
        policies.put(device, policy);
    }

    public int getConnectionState(BluetoothDevice device) {
        return device == null ? BluetoothProfile.STATE_DISCONNECTED
                : states.getOrDefault(device, BluetoothProfile.STATE_DISCONNECTED);
    }

    /** Whether the device ever had a connection state here. */
    boolean enabled(BluetoothDevice device) {
        return states.containsKey(device);
    }

    /** Returns the state before; a device that disconnects stops being active. */
    public int setConnectionState(BluetoothDevice device, int state) {
        if (state == BluetoothProfile.STATE_DISCONNECTED && device.equals(active)) active = null;
        Integer before = states.put(device, state);
        return before == null ? BluetoothProfile.STATE_DISCONNECTED : before;
    }

    public List<BluetoothDevice> getConnectedDevices() {
        List<BluetoothDevice> connected = new ArrayList<>();
        states.forEach((device, state) -> {
            if (state == BluetoothProfile.STATE_CONNECTED) connected.add(device);
        });
        return connected;
    }

    public BluetoothDevice getActiveDevice() {
        return active;
    }

    /** Only a connected device can become active; null makes none active. */
    public boolean setActiveDevice(BluetoothDevice device) {
        if (device != null && getConnectionState(device) != BluetoothProfile.STATE_CONNECTED) return false;
        active = device;
        return true;
    }
}
