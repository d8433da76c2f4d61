/*
 * Callback fired when recording starts, given a success flag.
 */
package com.syvevik.hearing_plugin;

public interface OnStartListener {
    void onStart(boolean isSucc);
}
