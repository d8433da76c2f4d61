/*
 * Connects script calls to the recorder instance, a playback manager and the native library behind
 * JniWrap. It covers live frame processing, pure-tone playback, ambient level measurement and
 * headset tracking. Script callbacks are wrapped in listener objects and invoked with
 * invokeAndKeepAlive, so one callback can fire many times. Each recorded frame goes through
 * JniWrap.csenn, is optionally passed through JniWrap.helpHearing for playback, and then goes back
 * to the script. initHearingPlugin must run before playPureTone, and registerHeadsetListener must
 * run before unRegisterHeadsetListener.
 */
package com.syvevik.hearing_plugin;

import android.Manifest;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class HearingModule extends UniModule {
    String TAG="Hearing_Module";
    AudioRecordFun audioRecordFun;
    SyvevikAudioManager manager;
    /**
     * Becomes true only after initHearingPlugin has copied the assets and called JniWrap.initSdk.
     * While it is false, playPureTone returns without doing anything.
     */
    private Boolean isSdkInit=false;
    HeadsetPlugReceiver headsetPlugReceiver;
    /**
     * Set to true by every register and unregister call, so the next connected or disconnected
     * event is swallowed. ACTION_HEADSET_PLUG is a sticky broadcast, so registering delivers the
     * current state at once rather than a change.
     */
    private boolean isFirstRegisterHeadset=true;
    /**
     * Written by setHelpOption, where 1 turns it on and any other value turns it off. It is read
     * for every recorded frame in the onFrameRecorded listener.
     */
    private Boolean isOpenHearingHelp=false;
    ExecutorService singleThreadPool;
    private final String APP_PARAM_PATH = "bin_param";
    public HearingModule(){
        audioRecordFun=AudioRecordFun.GetInstance();
        manager=SyvevikAudioManager.getInstance();
        headsetPlugReceiver=new HeadsetPlugReceiver();
    }

    @UniJSMethod(uiThread = false)
    public void setOption(int key,int val){
        audioRecordFun.setOptions(key,val);
    }

    @UniJSMethod(uiThread = false)
    public void onFrameRecorded(UniJSCallback cb){
        Log.d(TAG,"enter onFrameRecorded");
        audioRecordFun.setOnRecordListener(new OnRecordListener() {
            @Override
            public void onFrameRecorded(byte[] bytes) {
                // The csenn output is what the script receives. When help is on, that same output
                // is fed to helpHearing and the result is played, so playback gets both stages and
                // the script gets only the first.
                byte[] buffer=JniWrap.csenn(bytes);

                //播放给耳机的语音
                if (isOpenHearingHelp) {
                    byte[] helpHearingBuffer=JniWrap.helpHearing(buffer);
                    manager.play(helpHearingBuffer);
                }

                cb.invokeAndKeepAlive(buffer);
            }
        });
    }

    @UniJSMethod(uiThread = false)
    public void setHelpOption(int val){
        isOpenHearingHelp=val==1;
    }

    @UniJSMethod(uiThread = false)
    public void onStart(UniJSCallback cb){
        audioRecordFun.setOnStartListener(new OnStartListener() {
            @Override
            public void onStart(boolean isSucc) {
                Log.d(TAG,"enter onStart callback");
                cb.invokeAndKeepAlive(true);
            }
        });
    }

    @UniJSMethod(uiThread = false)
    public void onStop(UniJSCallback cb){
        audioRecordFun.setOnStopListener(new OnStopListener() {
            @Override
            public void onStop(boolean isSucc) {
                cb.invokeAndKeepAlive(true);
            }
        });
    }

    @UniJSMethod(uiThread = false)
    public void onError(UniJSCallback cb){
        audioRecordFun.setOnErrorListener(new OnErrorListener() {
            @Override
            public void onError(Exception e) {
                Log.d(TAG,"enter onError ");
                cb.invokeAndKeepAlive(e);
            }
        });
    }

    @UniJSMethod(uiThread = false)
    public void start(){
        Log.d(TAG,"=======isSdkInit======="+isSdkInit);
        // Without RECORD_AUDIO the recorder is not started, and the missing permission is reported
        // through the recorder rather than requested here.
        int checkResult = ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.RECORD_AUDIO);
        if (checkResult != PackageManager.PERMISSION_GRANTED) {
            audioRecordFun.throwNoPermissionError();
        } else {
            audioRecordFun.start(mUniSDKInstance.getContext());
        }
    }

    @UniJSMethod(uiThread = false)
    public void stop(){
        audioRecordFun.stop();
        JniWrap.closeEq();
        JniWrap.closeCsenn();
    }
    @UniJSMethod(uiThread = false)
    public void playPureTone(String channel,int fc,int db) throws IOException {
        Log.i(TAG,"channel : "+channel);
        Log.i(TAG,"fc : "+fc);
        Log.i(TAG,"db : "+db);
        if(!isSdkInit){
            return;
        }
        // The native side builds the tone from the channel, fc and db values and returns a file
        // path, which the manager then plays.
        String PureTonePath=JniWrap.generatePureTone(channel,fc,db);
        Log.i(TAG,"PureTone dir: "+PureTonePath);
        manager.playPureTone(PureTonePath);

    }

    @UniJSMethod(uiThread = false)
    public void closePureTone(){
        manager.closePureTone();
    }

    @UniJSMethod(uiThread = false)
    public void initHearingPlugin(){
        String generated_files_path = mUniSDKInstance.getContext().getFilesDir().getAbsolutePath();

        // Every call copies the bin_param asset tree into the app files directory, which is also
        // the path handed to initSdk. The wav_out directory is created there; mkdir just returns
        // false if it already exists.
        copyFilesFromAssets(mUniSDKInstance.getContext(), APP_PARAM_PATH, generated_files_path);
        File monoPlayerOutputDirectory = new File(generated_files_path+"/wav_out");
        monoPlayerOutputDirectory.mkdir();
        Log.i(TAG,"path:"+generated_files_path);
        Log.i(TAG,"files in assets copyed");
        JniWrap.initSdk(generated_files_path);
        isSdkInit=true;
    }

    @UniJSMethod(uiThread = false)
    public void envSpl(int duration,UniJSCallback cb)
    {
        int sampleRate = 16000;
        int channelConfig = AudioFormat.CHANNEL_IN_MONO;
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

        int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);

        // Without RECORD_AUDIO the method returns before recording, and the callback is never
        // invoked.
        if (ActivityCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        AudioRecord audioInput = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, audioFormat, bufferSize);
        audioInput.startRecording();
        // duration seconds of 16-bit samples
        byte[] audioData = new byte[duration * sampleRate * 16 / 8];
        // Blocks the calling thread until the buffer is filled. For duration 3 the buffer is 3 ×
        // 16000 × 16 / 8 = 96000 bytes, which is three seconds of mono audio.
        audioInput.read(audioData, 0, audioData.length);

        // The native flag goes to the script unchanged. The recorder is stopped and released after
        // the analysis and before the callback.
        int spl_flag = JniWrap.envSpl(audioData, sampleRate, duration);
        Log.d(TAG, "=========ENV_FLAG========" + spl_flag);
        audioInput.stop();
        audioInput.release();
        cb.invokeAndKeepAlive(spl_flag);
    }

    @UniJSMethod(uiThread = false)
    public void setReduceLevel(int level){
        Log.d(TAG,"LEVEL : "+level);
        JniWrap.setHelpLevel(level);
    }

    @UniJSMethod(uiThread = false)
    public void setEarParams(JSONObject jsonObject){
        // Expects "left" and "right" arrays of integers. Only the first six of each are used, and
        // a shorter array makes get throw IndexOutOfBoundsException.
        List<Integer> leftList = JSONArray.parseArray(jsonObject.getJSONArray("left").toJSONString(), Integer.class);
        List<Integer> rightList = JSONArray.parseArray(jsonObject.getJSONArray("right").toJSONString(), Integer.class);
        int[] left=new int[6];
        int[] right=new int[6];
        for(int i=0;i<6;i++){
            left[i]=leftList.get(i);
        }
        for(int i=0;i<6;i++){
            right[i]=rightList.get(i);
        }
        JniWrap.setEqParams(left,right);
        JniWrap.closeEq();
    }

    @UniJSMethod(uiThread = false)
    public void setChannelModel(int model){
        Log.d(TAG,"model : "+model);
        JniWrap.setChannel(model);
    }

    @UniJSMethod(uiThread = false)
    public void setMicrophone(int mic){
        Log.d(TAG,"mic model : "+mic);
        audioRecordFun.setMicrophone(mic,mUniSDKInstance.getContext());
    }

    @UniJSMethod(uiThread = false)
    public int getHeadsetType(){
        Context appContext = mUniSDKInstance.getContext();
        AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        if(null == audioManager){
            return 0;
        }else if(audioManager.isWiredHeadsetOn()){
            return 1;
        }else if(audioManager.isBluetoothScoOn()||audioManager.isBluetoothA2dpOn()){
            return 2;
        }else{
            return 0;
        }
    }

    @UniJSMethod(uiThread = false)
    public void registerHeadsetListener(UniJSCallback cb){
        isFirstRegisterHeadset=true;
        headsetPlugReceiver.setListener(new HeadSetListener() {
            @Override
            public void connected() {
                // The first event after registering only clears the flag. Every later event
                // reaches the script as "connected" or "disConnected".
                if(isFirstRegisterHeadset) {
                    isFirstRegisterHeadset=false;
                    return;
                }
                cb.invokeAndKeepAlive("connected");
            }

            @Override
            public void disconnected() {
                if(isFirstRegisterHeadset){
                    isFirstRegisterHeadset=false;
                    return;
                }
                cb.invokeAndKeepAlive("disConnected");
            }
        });
        registerHeadsetPlugReceiver();
    }

    @UniJSMethod(uiThread = false)
    public void unRegisterHeadsetListener(){
        isFirstRegisterHeadset=true;
        // Android throws IllegalArgumentException when unregistering a receiver that is not
        // registered, so this must follow registerHeadsetListener. Resetting the flag makes the
        // next registration drop its first event again.
        mUniSDKInstance.getContext().unregisterReceiver(headsetPlugReceiver);
    }

    @UniJSMethod(uiThread = false)
    public void setWaveformListener(UniJSCallback cb){
        audioRecordFun.setWaveformListener(new WaveformListener() {
            @Override
            public void onReceive(short max) {
                cb.invokeAndKeepAlive(max);
            }
        });
    }

    @UniJSMethod(uiThread = false)
    public void toNativePage(){
        if (mUniSDKInstance != null) {
            Intent intent = new Intent(mUniSDKInstance.getContext(), ScreenShareActivity.class);
            mUniSDKInstance.getContext().startActivity(intent);
        }
    }


    private void registerHeadsetPlugReceiver() {
        IntentFilter filter = new IntentFilter();
        //系统默认的Action
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        // Wired plug events and Bluetooth headset connection changes both go to the same receiver.
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        mUniSDKInstance.getContext().registerReceiver(headsetPlugReceiver, filter);
    }


    public void copyFilesFromAssets(Context context,String oldPath, String newPath) {
        try {
            // AssetManager.list returns the entries under a path, and an empty result is treated
            // as a file. An empty asset directory therefore also reaches the file branch, where
            // open fails and the exception is printed.
            String fileNames[] = context.getAssets().list(oldPath);//获取assets目录下的所有文件及目录名
            if (fileNames.length > 0) {//如果是目录
                File file = new File(newPath);
                file.mkdirs();//如果文件夹不存在，则递归
                for (String fileName : fileNames) {
                    // An empty oldPath means the asset root, so child names are used bare.
                    // Otherwise "bin_param" with child "a.bin" becomes asset "bin_param/a.bin",
                    // copied to newPath + "/a.bin".
                    copyFilesFromAssets(context,oldPath.equalsIgnoreCase("") ? fileName : oldPath + "/" + fileName, newPath + "/" + fileName);
                }
            } else {//如果是文件
                Log.i(TAG,"old path "+oldPath);
                InputStream is = context.getAssets().open(oldPath);
                // FileOutputStream truncates an existing file, so repeated copies overwrite it
                // rather than append.
                FileOutputStream fos = new FileOutputStream(new File(newPath));
                byte[] buffer = new byte[1024];
                int byteCount = 0;
                while ((byteCount = is.read(buffer)) != -1) {//循环从输入流读取 buffer字节
                    fos.write(buffer, 0, byteCount);//将读取的输入流写入到输出流
                }
                fos.flush();//刷新缓冲区
                is.close();
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
