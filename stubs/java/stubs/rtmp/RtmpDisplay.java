// Stand-in for the screen encoder and RTMP client that DisplayService drives (the library the
// code was written for is served by no registry reached here). It keeps the real state of a
// stream (capture result, prepared, streaming, audio on or off, the URL) and encodes nothing:
// it opens no network connection and captures no screen.
package stubs.rtmp;

import android.content.Intent;

public class RtmpDisplay {
    private Intent captureData;
    private boolean videoPrepared;
    private boolean audioPrepared;
    private boolean streaming;
    private boolean audioMuted;
    private String url;

    /** The screen-capture grant: MediaProjectionManager's result code and data. */
    public void setIntentResult(int resultCode, Intent data) {
        this.captureData = data;
    }

    /** Video can only be prepared once the screen capture is granted. */
    public boolean prepareVideo() {
        videoPrepared = captureData != null;
        return videoPrepared;
    }

    public boolean prepareAudio() {
        audioPrepared = true;
        return true;
    }

    public void startStream(String url) {
        if (!videoPrepared || !audioPrepared) {
            throw new IllegalStateException("prepareVideo and prepareAudio must succeed before startStream");
        }
        this.url = url;
        streaming = true;
    }

    public void stopStream() {
        streaming = false;
        videoPrepared = false;
        audioPrepared = false;
    }

    public boolean isStreaming() {
        return streaming;
    }

    /** This stand-in writes no local recording, so it is never recording. */
    public boolean isRecording() {
        return false;
    }

    public void enableAudio() {
        audioMuted = false;
    }

    public void disableAudio() {
        audioMuted = true;
    }

    public boolean isAudioMuted() {
        return audioMuted;
    }

    public String getUrl() {
        return url;
    }
}
