/*
 * Receives a short value named max, which HearingModule passes straight to the script.
 */
package com.syvevik.hearing_plugin;

public interface WaveformListener {
    void onReceive(short max);
}
