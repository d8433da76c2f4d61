/*
 * Runs screen streaming through one RtmpDisplay, which is made in onCreate and reached by other
 * classes through INSTANCE. A caller first gets the capture request from sendIntent. It then
 * passes the granted result code and data to prepareStreamRtp, which puts the service in the
 * foreground before setting that result and preparing video and audio. Only after that does the
 * caller call startStreamRtp with the address. Start and stop act only when the streaming state
 * calls for it, so repeated calls change nothing, and onDestroy ends any live stream before
 * clearing INSTANCE.
 */
package com.syvevik.hearing_plugin

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.IBinder
import stubs.rtmp.RtmpDisplay

/**
 * Streams the screen over RTMP for ScreenShareActivity. INSTANCE is this service from onCreate to
 * onDestroy. Screen capture needs a foreground service from Android 10 on, so the service goes
 * to the foreground once the capture is granted.
 */
class DisplayService : Service() {

    companion object {
        var INSTANCE: DisplayService? = null
        private const val CHANNEL_ID = "screen_share"
        /**
         * A fixed id, so every prepareStreamRtp call replaces the same foreground notification
         * rather than adding another.
         */
        private const val NOTIFICATION_ID = 179
    }

    /**
     * Set in onCreate; any call that reaches it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var rtmpDisplay: RtmpDisplay

    override fun onCreate() {
        super.onCreate()
        rtmpDisplay = RtmpDisplay()
        INSTANCE = this
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /** The system's screen-capture request. */
    fun sendIntent(): Intent =
        (getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager).createScreenCaptureIntent()

    fun prepareStreamRtp(url: String, resultCode: Int, data: Intent) {
        showNotification()
        rtmpDisplay.setIntentResult(resultCode, data)
        rtmpDisplay.prepareVideo()
        rtmpDisplay.prepareAudio()
    }

    fun startStreamRtp(url: String) {
        // A start while already streaming does nothing, so a repeated call never restarts the
        // connection.
        if (!rtmpDisplay.isStreaming) {
            rtmpDisplay.startStream(url)
        }
    }

    fun stopStream() {
        if (rtmpDisplay.isStreaming) {
            rtmpDisplay.stopStream()
        }
    }

    fun isStreaming(): Boolean = rtmpDisplay.isStreaming

    fun isRecording(): Boolean = rtmpDisplay.isRecording

    fun enableMic() = rtmpDisplay.enableAudio()

    fun disableMic() = rtmpDisplay.disableAudio()

    private fun showNotification() {
        // From Android 8 a notification needs a channel. It is created on every call, and creating
        // one with an id that already exists makes no second channel.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.sharing_screen), NotificationManager.IMPORTANCE_LOW))
            Notification.Builder(this, CHANNEL_ID)
        } else {
            Notification.Builder(this)
        }
        val notification = builder.setSmallIcon(R.drawable.ic_service_mic_on)
            .setContentTitle(getString(R.string.sharing_screen))
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    override fun onDestroy() {
        // Stops the stream while INSTANCE still points here, then clears it so nothing reaches a
        // destroyed service.
        stopStream()
        INSTANCE = null
        super.onDestroy()
    }
}
