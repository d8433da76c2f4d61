/*
 * Callback for a recording error, whose exception HearingModule forwards to the script.
 */
package com.syvevik.hearing_plugin;

public interface OnErrorListener {
    void onError(Exception e);
}
