/*
 * Callback fired when recording stops, given a success flag.
 */
package com.syvevik.hearing_plugin;

public interface OnStopListener {
    void onStop(boolean isSucc);
}
