package com.syvevik.hearing_plugin;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

public class SyvevikAudioManager {
    private final String TAG = "SyvevikAudioManager";
    private static SyvevikAudioManager mInstance;
    private AudioTrack audioTrack;
    private int bufferSizeInBytes;
    private PureToneThread pureToneThread;
    MediaPlayer mpPlayProgram;

    public SyvevikAudioManager() {
    }

    public synchronized static SyvevikAudioManager getInstance() {
        if (mInstance == null) {
            mInstance = new SyvevikAudioManager();
        }
        return mInstance;
    }

    /**
     * Created once and playing immediately, so play() just streams; stop() clears it so the next
     * play() rebuilds it.
     */
    void init(){
        if(audioTrack==null){
            // Input must be interleaved 16-bit stereo: 4 bytes per frame, so 640 bytes is 10 ms at
            // 16000 Hz.
            bufferSizeInBytes =AudioTrack.getMinBufferSize(16000,AudioFormat.CHANNEL_OUT_STEREO,AudioFormat.ENCODING_PCM_16BIT);
            audioTrack=new AudioTrack(AudioManager.STREAM_MUSIC
                    ,16000
                    ,AudioFormat.CHANNEL_OUT_STEREO
                    ,AudioFormat.ENCODING_PCM_16BIT
                    ,bufferSizeInBytes
                    ,AudioTrack.MODE_STREAM);
            audioTrack.play();
        }
    }

   void play(byte[] byteData){
    try {
        init();
        // Write failures are logged and dropped; callers get no error.
        audioTrack.write(byteData, 0, byteData.length);
    } catch (Exception e) {
    Log.e(TAG, "playPCMRecord: e : " + e);
    }
   }

   void  stop(){
    if(audioTrack!=null){
        audioTrack.stop();
        audioTrack.release();
        audioTrack=null;
    }
   }


    /**
     * 播放试音文件
     */
    public void playPureTone(String fileUrl) {
        // Only one tone at a time; calls while the thread exists are ignored until closePureTone.
        if (pureToneThread == null) {
            mpPlayProgram = new MediaPlayer();
            pureToneThread = new PureToneThread();
            pureToneThread.setDataSource(fileUrl);
            pureToneThread.start();// 启动线程
        }
    }
    public void closePureTone(){
        if(mpPlayProgram!=null&&(pureToneThread==null||!pureToneThread.isInterrupted())){
            pureToneThread=null;
            mpPlayProgram.release();
        }
    }


    class PureToneThread extends Thread {

        private String url="";
        // The player made with this thread: a later playPureTone replaces mpPlayProgram.
        private final MediaPlayer player=mpPlayProgram;
        public void setDataSource(String fileUrl){
            url=fileUrl;
        }

        public void run() {
            try {
                // prepare() blocks, which is why it runs off the caller's thread.
                player.setDataSource(url);  // url 可以是 http://xx.mp3 也可以是 file/sdcard/local.mp3
                // Plays until closePureTone releases the player.
                player.setLooping(true);
                player.prepare();
                player.start();
            } catch (IOException e) {
                e.printStackTrace();
                // The tone could not be read; a later playPureTone may try again.
                if(pureToneThread==this){
                    pureToneThread=null;
                }
            } catch (IllegalStateException e) {
                // closePureTone released the player before it was prepared or started.
                e.printStackTrace();
            }



            super.run();
        }
    }
}
