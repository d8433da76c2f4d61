package com.syvevik.hearing_plugin;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

//录音功能
public class AudioRecordFun {
    /**
     * Single shared instance; every caller shares its listeners, device choice and recording
     * state.
     */
    private static AudioRecordFun mInstance;
    private final String TAG = "AudioRecordFun";
    private volatile boolean isRecord = false;// 线程控制标记
    private AudioRecord audioRecord;
    private RecordThread recordThread;

    private int AUDIO_RATE = 16000;
    private int AUDIO_INPUT = MediaRecorder.AudioSource.MIC;

    private WaveformListener mWaveformListener;
    private OnStartListener mOnStartListener;
    private OnStopListener mOnStopListener;
    private OnErrorListener mOnErrorListener;
    private OnRecordListener mOnRecordListener;
    private AudioDeviceInfo currentDevice;
    /**
     * 0 selects the built-in mic; any other value selects the first wired or USB headset input.
     */
    private int MIC_MODEL=0;
    /**
     * Only the rate is stored, and it takes effect at the next start(), when initAudio builds a
     * new recorder.
     */
    public void setOptions(int rate, int format) {
        this.AUDIO_RATE = rate;

    }

    private AudioRecordFun() {

    }

    public synchronized static AudioRecordFun GetInstance() {
        if (mInstance == null) {
            Log.d("what", "GetInstance");
            mInstance = new AudioRecordFun();
        }
        return mInstance;
    }


    //实时波形
    public void setWaveformListener(WaveformListener mWaveformListener) {
        this.mWaveformListener = mWaveformListener;
    }

    //开始录音的回调
    public void setOnStartListener(OnStartListener mOnStartListener) {
        this.mOnStartListener = mOnStartListener;
    }

    //录音信息回调
    public void setOnRecordListener(OnRecordListener mOnRecordListener) {
        this.mOnRecordListener = mOnRecordListener;
    }

    //录音结束的回调
    public void setOnStopListener(OnStopListener mOnStopListener) {
        this.mOnStopListener = mOnStopListener;
    }

    //录音错误的回调
    public void setOnErrorListener(OnErrorListener mOnErrorListener) {
        this.mOnErrorListener = mOnErrorListener;
    }

    /**
     * If no input matches, currentDevice keeps its earlier value, which may still be null.
     */
    public  void setMicrophone(int model, Context context){
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceInfo[] devices= audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
        this.MIC_MODEL=model;
        if(model==0){
            for (AudioDeviceInfo device : devices) {
                // 选择麦克风
                if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC) {
                    // 设置首选设备
                    currentDevice = device;
                    break;
                }
            }
        }else {
            for (AudioDeviceInfo device : devices) {
                int type = device.getType();
                if( type== AudioDeviceInfo.TYPE_WIRED_HEADSET
                    ||type==AudioDeviceInfo.TYPE_USB_DEVICE
                    ||type==AudioDeviceInfo.TYPE_USB_HEADSET
                    ){
                    // 设置首选设备
                    currentDevice = device;
                    break;
                }
            }
        }
        //录音时切换
        if(isRecord&&currentDevice!=null){
            // Switching only applies while recording; otherwise the choice waits for the next
            // start().
            audioRecord.setPreferredDevice(currentDevice);
        }
    }
    /**
     * 开始录音
     */
    public int start(Context context) {
        // A new recorder is built on every start; it must exist before a preferred device can be
        // set on it.
        initAudio();
        // AudioDeviceInfo and setPreferredDevice need API 23; older devices use the default input.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            setMicrophone(MIC_MODEL,context);
            audioRecord.setPreferredDevice(currentDevice);
        }
        if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
            audioRecord.startRecording();
        } else {
            // A recorder that failed to initialize records nothing: no reader and no onStart.
            if (mOnErrorListener != null) {
                mOnErrorListener.onError(new IllegalStateException("AudioRecord not initialized"));
            }
            return -1;
        }
        // A second start while the thread exists neither spawns another reader nor repeats
        // onStart.
        if (null == recordThread) {
            recordThread = new RecordThread();
            // 先置标记，避免线程启动后立即退出读取循环
            isRecord = true;
            recordThread.start();// 启动录音线程
            if (mOnStartListener != null) {
                mOnStartListener.onStart(true);
            }
        }

        return 0;
    }

    /**
     * 停止录音
     */
    public void stop() {
        // Does nothing when not recording, so onStop fires at most once per start.
        if (recordThread != null && !recordThread.isInterrupted()) {
            Log.d(TAG, "Record Thread Stop ");
            isRecord = false;// 停止读取
            // The old reader ends after its current read, even if start() sets isRecord again.
            recordThread.interrupt();
            audioRecord.stop();
            audioRecord.release();
            // Clearing the thread lets the next start() create a fresh one.
            recordThread = null;
            if (mOnStopListener != null) {
                mOnStopListener.onStop(true);
            }
        }
    }

    class RecordThread extends Thread {
        public void run() {
            Log.d(TAG, "Record Thread Start");
            readPcm();
            super.run();
        }
    }

    /**
     * 读取BUffer
     */
    private void readPcm() {
        // 16000 samples/s × 2 bytes × 0.02 s = 640. At other rates set by setOptions the frame
        // covers a different span, e.g. 40 ms at 8000 Hz.
        int BUFFER_SIZE = 640; // 16位单声道、16kHz时，每20毫秒的数据大小是BUFFER_SIZE
        byte[] frame = new byte[BUFFER_SIZE];

        try {
            // read() blocks, so stop() takes effect after the current read returns.
            while (isRecord && !Thread.interrupted()) {
                // 往录音数组中写入数据
                if (audioRecord == null) {
                    break;
                }

                AudioRecord record = audioRecord;
                int read = record.read(frame, 0, BUFFER_SIZE);
                // Only a whole frame reaches the listeners. A failed read of the recorder in use
                // ends the loop as an error; one that stop() or a new start() released does not.
                if (read < BUFFER_SIZE) {
                    if (read < 0 && isRecord && record == audioRecord) {
                        throw new IllegalStateException("AudioRecord.read returned " + read);
                    }
                    continue;
                }

                // 录音数据回调
                if (mOnRecordListener != null) {
                    // The same array is overwritten by the next read; listeners that keep the data
                    // must copy it.
                    mOnRecordListener.onFrameRecorded(frame);
                }


                //波形回调
                if (mWaveformListener != null) {
                    //byte转short
                    short currentData = byteArray2short(frame, 0);
                    // One value per frame: only the first sample of the 640 bytes.
                    mWaveformListener.onReceive(currentData);

                }

            }

        } catch (Exception e) {
            // Any exception ends the read loop without an onStop callback.
            e.printStackTrace();
            if (mOnErrorListener != null) {
                mOnErrorListener.onError(e);
            }
        }
    }

    /**
     * 2 byte 数组转 short数值（小端）
     */
    public static short byteArray2short(byte[] ary, int offset) {
        // The mask stops the low byte from sign-extending: {-1, 0} gives 255, not -1.
        return (short) ((ary[offset + 1] << 8) | (ary[offset] & 0xff));
    }

    /**
     * 录音参数初始化
     */
    private void initAudio() {
        Log.d(TAG, "enter initAudio");

        int bufferSizeInBytes = AudioRecord.getMinBufferSize(AUDIO_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord previous = audioRecord;
        audioRecord = new AudioRecord(AUDIO_INPUT, AUDIO_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSizeInBytes);
        // The recorder of an earlier start() is released once the new one has taken its place.
        if (previous != null) {
            previous.release();
        }
    }

    public void throwNoPermissionError() {
        if (mOnErrorListener != null) {
            mOnErrorListener.onError(new RuntimeException("没有录音权限"));
        }
    }
}
