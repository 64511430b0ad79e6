/*
 * Stand-in for the Bluetooth stack's ActiveDeviceManager (stubs/host): hears of profile
 * connection and active device changes, keeps the active device of each profile, and dumps them.
 * This stack has no vendor extension, so mOplusAdmExt stays null.
 */
package com.android.bluetooth.btservice;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ActiveDeviceManager {
    final Object mLock = new Object();
    final List<BluetoothDevice> mHfpConnectedDevices = new ArrayList<>();
    final AdapterService mAdapterService;
    AudioManager mAudioManager;
    Handler mHandler;
    Object mOplusAdmExt;
    private volatile BluetoothDevice a2dpActive;
    private volatile BluetoothDevice hfpActive;
    private volatile BluetoothDevice leActive;

    ActiveDeviceManager(AdapterService adapterService) {
        mAdapterService = adapterService;
    }

    public void start() {
        mAudioManager = mAdapterService.getSystemService(AudioManager.class);
        mHandler = new Handler(Looper.getMainLooper());
    }

    public void profileConnectionStateChanged(int profile, BluetoothDevice device, int fromState, int toState) {
        if (toState != BluetoothProfile.STATE_DISCONNECTED) return;
        if (profile == BluetoothProfile.HEADSET) {
            synchronized (mLock) {
                mHfpConnectedDevices.remove(device);
            }
        }
        if (device.equals(activeDevice(profile))) profileActiveDeviceChanged(profile, null);
    }

    public void handleHfpConnected(BluetoothDevice device) {
        synchronized (mLock) {
            if (!mHfpConnectedDevices.contains(device)) mHfpConnectedDevices.add(device);
        }
    }

    public void profileActiveDeviceChanged(int profile, BluetoothDevice device) {
        if (profile == BluetoothProfile.A2DP) a2dpActive = device;
        if (profile == BluetoothProfile.HEADSET) hfpActive = device;
        if (profile == BluetoothProfile.LE_AUDIO) leActive = device;
    }

    private BluetoothDevice activeDevice(int profile) {
        return profile == BluetoothProfile.A2DP ? a2dpActive
                : profile == BluetoothProfile.HEADSET ? hfpActive : leActive;
    }

    boolean isBroadcastingAudio() {
        return false;
    }

    Set<BluetoothDevice> getHearingAidActiveDevices() {
        return Set.of();
    }

    BluetoothDevice getLeAudioActiveDevice() {
        return leActive;
    }

    boolean setLeAudioActiveDevice(BluetoothDevice device, boolean hasFallbackDevice) {
        return setActive(BluetoothProfile.LE_AUDIO, device);
    }

    boolean setA2dpActiveDevice(BluetoothDevice device, boolean hasFallbackDevice) {
        return setActive(BluetoothProfile.A2DP, device);
    }

    private boolean setActive(int profile, BluetoothDevice device) {
        if (!mAdapterService.getProfileService(profile).setActiveDevice(device)) return false;
        profileActiveDeviceChanged(profile, device);
        return true;
    }

    public void dump(PrintWriter writer) {
        String[] names = {"A2DP", "HFP", "LE Audio"};
        int[] profiles = {BluetoothProfile.A2DP, BluetoothProfile.HEADSET, BluetoothProfile.LE_AUDIO};
        for (int i = 0; i < profiles.length; i++) {
            BluetoothDevice device = activeDevice(profiles[i]);
            writer.println("  " + names[i] + ":");
            writer.println("    Active: " + (device == null ? "null" : device.getAddress() + ": " + device.getName()));
        }
    }
}
