/*
 * Declares the entry points of the csenn_native library, which the static initializer loads when
 * the class is first used. on_notify relays strings to a Handler chosen through setHandler.
 */
package com.syvevik.hearing_plugin;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class JniWrap {
    static {
        try {
            Log.i("JniWrap", "load library");
            System.loadLibrary("csenn_native");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static native void initSdk(String filesPath);
    public static native byte[] csenn(byte[] sample);
    public static native byte[] helpHearing(byte[] sample);
    public static native void closeCsenn();
    public static native float[] getCurrentSpectrum();
    public static native String generatePureTone(String channel,int fc, int db);
    public static native int envSpl(byte[] array, int sr, int duration);
    public static native void setHelpLevel(int level);
    public static native void setEqParams(int[] left,int[] right);
    public static native void setChannel(int key);
    public static native void closeEq();

    /**
     * Static and shared: the last setHandler call wins, and passing null turns delivery off.
     */
    private static Handler mHandler = null;
    public static void setHandler(Handler h) {
        mHandler = h;
    }

    public static void on_notify(String msg) {
        Log.i("JniWrap", "on notify " +msg);
        if (null != mHandler) {
            // Each message carries the string in obj. With no handler set, the notification is
            // only logged.
            Message message = Message.obtain();
            message.obj = msg;
            mHandler.sendMessage(message);
        }
    }
}
