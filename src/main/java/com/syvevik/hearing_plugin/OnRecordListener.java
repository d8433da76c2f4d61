/*
 * Receives recorded audio bytes, which HearingModule processes and forwards.
 */
package com.syvevik.hearing_plugin;

public interface OnRecordListener {
    void onFrameRecorded(byte[] bytes);
}
