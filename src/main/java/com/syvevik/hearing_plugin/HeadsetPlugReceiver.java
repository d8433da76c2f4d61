/*
 * Maps two broadcasts onto one state scheme and calls the listener set by setListener. The wired
 * plug's state extra is used as it comes, while a bluetooth headset's connection state becomes 1
 * when connected, 0 when disconnected and -1 otherwise. Then 1 calls connected and 0 calls
 * disconnected.
 */
package com.syvevik.hearing_plugin;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Turns wired plug and bluetooth headset connection broadcasts into HeadSetListener calls. Other
 * states (connecting, disconnecting) call nothing.
 */
public class HeadsetPlugReceiver extends BroadcastReceiver {
    private HeadSetListener headSetListener;

    public void setListener(HeadSetListener headSetListener) {
        this.headSetListener = headSetListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Without a listener the broadcast is dropped, so events that arrive before setListener
        // are lost.
        if (headSetListener == null) {
            return;
        }
        int state;
        if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
            // 1 plugged, 0 unplugged
            state = intent.getIntExtra("state", -1);
        } else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
            // A missing extra reads as -1, matches neither state, and so calls nothing.
            int btState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
            state = btState == BluetoothProfile.STATE_CONNECTED ? 1 : btState == BluetoothProfile.STATE_DISCONNECTED ? 0 : -1;
        } else {
            return;
        }
        if (state == 1) {
            headSetListener.connected();
        } else if (state == 0) {
            headSetListener.disconnected();
        }
    }
}
