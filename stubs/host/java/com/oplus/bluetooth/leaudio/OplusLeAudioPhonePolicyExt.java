/*
 * Stand-in for the vendor LE Audio phone policy (stubs/host): sets a new pairing's connection
 * policies, classic profiles forbidden for an LE-only pairing.
 */
package com.oplus.bluetooth.leaudio;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.os.ParcelUuid;

import com.android.bluetooth.btservice.AdapterService;

public class OplusLeAudioPhonePolicyExt {
    private final AdapterService adapter;

    public OplusLeAudioPhonePolicyExt(AdapterService adapter) {
        this.adapter = adapter;
    }

    void oplusInitProfilePriorities(boolean leOnly, BluetoothDevice device, ParcelUuid[] uuids) {
        int classic = leOnly ? BluetoothProfile.CONNECTION_POLICY_FORBIDDEN : BluetoothProfile.CONNECTION_POLICY_ALLOWED;
        adapter.getProfileService(BluetoothProfile.A2DP).setConnectionPolicy(device, classic);
        adapter.getProfileService(BluetoothProfile.HEADSET).setConnectionPolicy(device, classic);
        adapter.getProfileService(BluetoothProfile.LE_AUDIO)
                .setConnectionPolicy(device, BluetoothProfile.CONNECTION_POLICY_ALLOWED);
    }
}
