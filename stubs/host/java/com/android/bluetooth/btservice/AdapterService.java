/*
 * Stand-in for the Bluetooth stack's AdapterService (stubs/host): the adapter of the Bluetooth
 * process, which owns the profile services and the active device manager.
 */
package com.android.bluetooth.btservice;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.content.ContextWrapper;

import com.android.bluetooth.a2dp.A2dpService;
import com.android.bluetooth.hfp.HeadsetService;
import com.android.bluetooth.le_audio.LeAudioNativeInterface;
import com.android.bluetooth.le_audio.LeAudioService;

import lsposed.LsposedHost;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

public class AdapterService extends ContextWrapper {
    private static final int[] PROFILES = {BluetoothProfile.A2DP, BluetoothProfile.HEADSET, BluetoothProfile.LE_AUDIO};
    static AdapterService sAdapterService;
    final ActiveDeviceManager mActiveDeviceManager;
    private final A2dpService a2dp;
    private final HeadsetService headset = new HeadsetService();
    private final LeAudioService leAudio;
    private final Set<BluetoothDevice> bonded = new LinkedHashSet<>();

    public AdapterService(Context base) {
        super(base);
        mActiveDeviceManager = new ActiveDeviceManager(this);
        a2dp = new A2dpService(mActiveDeviceManager);
        leAudio = new LeAudioService(new LeAudioNativeInterface(this));
        sAdapterService = this;
    }

    public ActiveDeviceManager getActiveDeviceManager() {
        return mActiveDeviceManager;
    }

    public Optional<A2dpService> getA2dpService() {
        return Optional.of(a2dp);
    }

    public Optional<HeadsetService> getHeadsetService() {
        return Optional.of(headset);
    }

    public Optional<LeAudioService> getLeAudioService() {
        return Optional.of(leAudio);
    }

    /** The service of a BluetoothProfile constant: A2DP, HEADSET or LE_AUDIO. */
    public ProfileService getProfileService(int profile) {
        return profile == BluetoothProfile.A2DP ? a2dp : profile == BluetoothProfile.HEADSET ? headset : leAudio;
    }

    public synchronized Set<BluetoothDevice> getBondedDevices() {
        return new LinkedHashSet<>(bonded);
    }

    public synchronized void bond(BluetoothDevice device) {
        bonded.add(device);
    }

    public boolean isConnected(BluetoothDevice device) {
        for (int profile : PROFILES) {
            if (getProfileService(profile).getConnectionState(device) == BluetoothProfile.STATE_CONNECTED) return true;
        }
        return false;
    }

    /** Sets the device's state in the profile's service and tells the manager, through its hooks. */
    public void setConnectionState(int profile, BluetoothDevice device, int state) {
        int before = getProfileService(profile).setConnectionState(device, state);
        LsposedHost.through(mActiveDeviceManager, "profileConnectionStateChanged", profile, device, before, state);
    }

    public int disconnectAllEnabledProfiles(BluetoothDevice device, int reason) {
        return setAllEnabled(device, BluetoothProfile.STATE_DISCONNECTED);
    }

    public int connectAllEnabledProfiles(BluetoothDevice device) {
        return setAllEnabled(device, BluetoothProfile.STATE_CONNECTED);
    }

    /**
     * Returns SUCCESS whatever happens here, while the real adapter can return an error status.
     */
    private int setAllEnabled(BluetoothDevice device, int state) {
        for (int profile : PROFILES) {
            if (getProfileService(profile).enabled(device)) setConnectionState(profile, device, state);
        }
        return BluetoothStatusCodes.SUCCESS;
    }
}
