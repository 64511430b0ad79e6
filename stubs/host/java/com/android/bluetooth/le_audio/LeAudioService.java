/*
 * Stand-in for the Bluetooth stack's LE Audio service (stubs/host): LE Audio devices with the
 * same name form one group, led by its first connected device.
 */
package com.android.bluetooth.le_audio;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import com.android.bluetooth.btservice.ProfileService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LeAudioService extends ProfileService {
    final LeAudioNativeInterface mNativeInterface;
    private final Map<String, Integer> groups = new ConcurrentHashMap<>();

    public LeAudioService(LeAudioNativeInterface nativeInterface) {
        mNativeInterface = nativeInterface;
    }

    @Override public boolean setActiveDevice(BluetoothDevice device) {
        return super.setActiveDevice(device);
    }

    public boolean isInGame() {
        return mNativeInterface.isInGame();
    }

    public boolean disconnect(BluetoothDevice device) {
        mNativeInterface.mAdapterService.setConnectionState(BluetoothProfile.LE_AUDIO, device,
                BluetoothProfile.STATE_DISCONNECTED);
        return true;
    }

    public void removeActiveDevice(boolean hasFallbackDevice) {
        super.setActiveDevice(null);
    }

    @Override public List<BluetoothDevice> getConnectedDevices() {
        return super.getConnectedDevices();
    }

    @Override public int getConnectionState(BluetoothDevice device) {
        return super.getConnectionState(device);
    }

    public int getActiveGroupId() {
        BluetoothDevice active = getActiveDevice();
        return active == null ? -1 : getGroupId(active);
    }

    public int getGroupId(BluetoothDevice device) {
        // Here devices with the same name share a group id, numbered from 1 in order of first
        // lookup; the real service takes the id from the device's group in the stack.
        return device == null ? -1
                : groups.computeIfAbsent(String.valueOf(device.getName()), name -> groups.size() + 1);
    }

    public BluetoothDevice getLeadDevice(BluetoothDevice device) {
        for (BluetoothDevice member : getConnectedDevices()) {
            if (getGroupId(member) == getGroupId(device)) return member;
        }
        return null;
    }

    public boolean isGroupAvailableForStream(int groupId) {
        return getConnectedDevices().stream().anyMatch(device -> getGroupId(device) == groupId);
    }
}
