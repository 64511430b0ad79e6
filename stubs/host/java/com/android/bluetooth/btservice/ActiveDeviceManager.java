/*
 * Stand-in for the Bluetooth stack's ActiveDeviceManager (stubs/host): hears of profile
 * connection and active device changes, keeps the active device of each profile (one media route
 * at a time: LE Audio or classic), and dumps them. start creates the vendor extension
 * mOplusAdmExt, which hears of LE Audio connections.
 */
package com.android.bluetooth.btservice;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.oplus.bluetooth.btservice.OplusActiveDeviceManagerExtImpl;

import lsposed.LsposedHost;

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
    OplusActiveDeviceManagerExtImpl mOplusAdmExt;
    private volatile BluetoothDevice a2dpActive;
    private volatile BluetoothDevice hfpActive;
    private volatile BluetoothDevice leActive;

    ActiveDeviceManager(AdapterService adapterService) {
        mAdapterService = adapterService;
    }

    public void start() {
        mAudioManager = mAdapterService.getSystemService(AudioManager.class);
        mHandler = new Handler(Looper.getMainLooper());
        mOplusAdmExt = new OplusActiveDeviceManagerExtImpl(this, mAdapterService);
    }

    public OplusActiveDeviceManagerExtImpl vendor() {
        return mOplusAdmExt;
    }

    public void profileConnectionStateChanged(int profile, BluetoothDevice device, int fromState, int toState) {
        if (profile == BluetoothProfile.LE_AUDIO && toState == BluetoothProfile.STATE_CONNECTED && mOplusAdmExt != null) {
            LsposedHost.through(mOplusAdmExt, "oplusHandleLeaConnected", device);
        }
        if (toState != BluetoothProfile.STATE_DISCONNECTED) return;
        if (profile == BluetoothProfile.HEADSET) {
            synchronized (mLock) {
                mHfpConnectedDevices.remove(device);
            }
        }
        if (device.equals(activeDevice(profile))) {
            LsposedHost.through(this, "profileActiveDeviceChanged", profile, null);
        }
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
        if (profile == BluetoothProfile.LE_AUDIO && device != null) {
            setActive(BluetoothProfile.A2DP, null);
        } else if (profile == BluetoothProfile.A2DP && device != null && leActive != null) {
            LsposedHost.through(mAdapterService.getLeAudioService().get(), "removeActiveDevice", true);
            LsposedHost.through(this, "profileActiveDeviceChanged", BluetoothProfile.LE_AUDIO, null);
        }
    }

    private BluetoothDevice activeDevice(int profile) {
        return profile == BluetoothProfile.A2DP ? a2dpActive
                : profile == BluetoothProfile.HEADSET ? hfpActive : leActive;
    }

    /**
     * Always false in this stub, whereas the real manager reports whether LE Audio broadcast audio
     * is running.
     */
    boolean isBroadcastingAudio() {
        return false;
    }

    /**
     * Always an empty set in this stub; the real manager returns the hearing aid devices it has
     * made active.
     */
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

    /** Through the service's hooks; the change is heard of only when the active device changed. */
    private boolean setActive(int profile, BluetoothDevice device) {
        ProfileService service = mAdapterService.getProfileService(profile);
        BluetoothDevice before = service.getActiveDevice();
        if (!Boolean.TRUE.equals(LsposedHost.through(service, "setActiveDevice", device))) return false;
        if (service.getActiveDevice() != before) {
            LsposedHost.through(this, "profileActiveDeviceChanged", profile, service.getActiveDevice());
        }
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
        writer.println(" IsInCall: false IsInGame: " + mAdapterService.getLeAudioService().get().isInGame());
    }
}
