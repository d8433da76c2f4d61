/*
 * Robolectric tests that drive HearingModule through its public calls, with a fake microphone and
 * a listener on every AudioTrack write. setUp makes each new AudioRecord read a continuous cosine
 * whose amplitude a test can change mid-run. It also keeps that recorder for asserts on rate and
 * state, and collects all played bytes. tearDown stops recording, hearing help and any pure tone
 * so one test's threads disturb the next as little as possible. Recording runs on its own thread,
 * so tests poll with await and join and look at the newest frame. samples and peak turn 16-bit
 * little-endian bytes into levels, per channel for stereo.
 */
package com.syvevik.hearing_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.media.AudioRecord;
import android.media.MediaPlayer;

import com.alibaba.fastjson.JSON;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** HearingModule's recording, hearing help and hearing test, called as the uni-app runtime calls them. */
@RunWith(RobolectricTestRunner.class)
public class HearingModuleTest {
    private Application app;
    private HearingModule module;
    /**
     * Copy-on-write lists, because callbacks and the AudioTrack listener add from the recording
     * and playback threads while the test thread reads.
     */
    private final List<Object> results = new CopyOnWriteArrayList<>();
    private final List<byte[]> played = new CopyOnWriteArrayList<>();
    /**
     * Volatile: the test changes it while the recording thread reads it, and the change applies
     * from the next sample generated.
     */
    private volatile short amplitude = 3000;
    private volatile AudioRecord recorder;
    private final ShadowAudioTrack.OnAudioDataWrittenListener trackListener = (track, data, format) -> played.add(data);

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        module = new HearingModule();
        module.mUniSDKInstance = new UniSDKInstance(app);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The microphone: a 500 Hz cosine at 16 kHz of the current amplitude.
        ShadowAudioRecord.setSourceProvider(record -> {
            recorder = record;
            return new ShadowAudioRecord.AudioRecordSource() {
                // Sample counter kept across reads, so the cosine continues without a phase jump
                // from one buffer to the next.
                int n;
                @Override
                public int readInByteArray(byte[] buf, int offset, int size, boolean blocking) {
                    for (int i = 0; i + 1 < size; i += 2, n++) {
                        // At 16 kHz a 500 Hz period is 32 samples, and n = 0 gives cos 1, so every
                        // 32nd sample is the full amplitude.
                        short s = (short) (amplitude * Math.cos(2 * Math.PI * 500 * n / 16000.0));
                        // Low byte first, then high byte: 16-bit little-endian PCM, the layout
                        // that samples decodes.
                        buf[offset + i] = (byte) s;
                        buf[offset + i + 1] = (byte) (s >> 8);
                    }
                    // Always fills the whole request, so reads never come up short or fail.
                    return size;
                }
            };
        });
        ShadowAudioTrack.addAudioDataListener(trackListener);
        // Resets the help level and channel held by JniWrap through static calls, which would
        // otherwise carry one test's settings into the next.
        JniWrap.setHelpLevel(0);
        JniWrap.setChannel(0);
    }

    @After
    public void tearDown() {
        module.stop();
        module.setHelpOption(0);
        module.closePureTone();
        // The AudioTrack listener list is static, so the listener must be removed or later tests
        // would keep adding to this test's list.
        ShadowAudioTrack.removeAudioDataListener(trackListener);
    }

    private UniJSCallback collect(String name) {
        // A byte[] becomes frame plus its length, for example frame640, so results holds short
        // comparable strings.
        return data -> results.add(name + ":" + (data instanceof byte[] ? "frame" + ((byte[]) data).length : data));
    }

    /** Waits up to two seconds for the recording thread. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // 200 polls of 10 ms each. On timeout it simply returns, so the assert after it is what
        // reports the failure.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
    }

    /** Waits for the threads of a type to end. */
    static void join(Class<? extends Thread> type) throws InterruptedException {
        // getAllStackTraces lists only the threads alive now. Each matching one is joined, and
        // threads started after this call are not waited for.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (type.isInstance(thread)) {
                thread.join();
            }
        }
    }

    /** The newest item: a frame of an earlier test's recording thread may still come first. */
    private static byte[] last(List<byte[]> list) {
        return list.get(list.size() - 1);
    }

    private static short[] samples(byte[] b) {
        // Two bytes per sample; an odd trailing byte is dropped by the integer division.
        short[] s = new short[b.length / 2];
        for (int i = 0; i < s.length; i++) {
            s[i] = AudioRecordFun.byteArray2short(b, 2 * i);
        }
        return s;
    }

    private static int peak(short[] s, int from, int step) {
        int max = 0;
        // Step 1 looks at every sample. Step 2 from 0 or from 1 looks at the left or the right
        // channel of interleaved stereo.
        for (int i = from; i < s.length; i += step) {
            max = Math.max(max, Math.abs(s[i]));
        }
        return max;
    }

    @Test
    public void initCopiesParametersAndMakesWavOut() {
        module.initHearingPlugin();
        assertTrue(new File(app.getFilesDir(), "csenn.conf").isFile());
        assertTrue(new File(app.getFilesDir(), "wav_out").isDirectory());
    }

    @Test
    public void recordingSessionSendsProcessedFramesAndWaveform() throws Exception {
        List<byte[]> frames = new CopyOnWriteArrayList<>();
        module.onStart(collect("start"));
        module.onStop(collect("stop"));
        module.onError(collect("error"));
        module.onFrameRecorded(data -> frames.add(((byte[]) data).clone()));
        module.setWaveformListener(collect("wave"));
        module.start();
        await(() -> results.size() >= 4);
        module.stop();
        assertTrue(results.contains("start:true"));
        assertTrue(results.contains("stop:true"));
        assertFalse(results.toString().contains("error"));
        // 640 bytes is 320 samples, or 20 ms at 16 kHz. 320 is exactly ten 32-sample periods, so
        // each frame starts at a cosine peak.
        assertEquals(640, last(frames).length);
        // A loud frame passes csenn unchanged; the waveform value is each frame's first sample (a peak).
        assertEquals(3000, peak(samples(last(frames)), 0, 1), 1);
        assertTrue(results.contains("wave:3000"));
        // Without setOption the recorder is built at 16 kHz.
        assertEquals(16000, recorder.getSampleRate());
        // An uninitialized state after stop shows the recorder was released.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, recorder.getState());
    }

    @Test
    public void startWithoutPermissionReportsErrorAndRecordsNothing() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        module.onStart(collect("start"));
        module.onError(data -> results.add(((Exception) data).getMessage()));
        module.start();
        // Only the error message arrives; start is never reported.
        assertEquals(List.of("没有录音权限"), results);
        // No AudioRecord was built, so the source provider never ran.
        assertNull(recorder);
    }

    @Test
    public void setOptionChangesTheRateOfTheNextStart() throws Exception {
        module.setOption(8000, 1);
        module.onFrameRecorded(collect("frame"));
        module.start();
        await(() -> results.size() >= 1);
        // The first setOption argument sets the sample rate of the recorder built by the next
        // start.
        assertEquals(8000, recorder.getSampleRate());
        module.setOption(16000, 1);
        // Started again while recording: the new recorder takes over, the old one is released.
        AudioRecord first = recorder;
        module.start();
        await(() -> recorder != first);
        assertEquals(16000, recorder.getSampleRate());
        assertEquals(AudioRecord.STATE_UNINITIALIZED, first.getState());
    }

    /** A microphone that can't be opened, or whose every read fails. */
    @Implements(AudioRecord.class)
    public static class FailingMicrophone {
        /**
         * Static, because each AudioRecord gets its own shadow instance and the test flips it for
         * all of them at once.
         */
        static volatile boolean initialized;

        @Implementation
        protected static int native_get_min_buff_size(int rate, int channels, int format) {
            // Stands in for the native query so a recorder can be built at all; 640 bytes is one
            // 20 ms frame at 16 kHz mono.
            return 640;
        }

        @Implementation
        protected int getState() {
            return initialized ? AudioRecord.STATE_INITIALIZED : AudioRecord.STATE_UNINITIALIZED;
        }

        @Implementation
        protected int native_read_in_byte_array(byte[] buffer, int offset, int size, boolean blocking) {
            // ERROR_DEAD_OBJECT is -6, the number in the expected error message.
            return AudioRecord.ERROR_DEAD_OBJECT;
        }
    }

    @Test
    @Config(shadows = FailingMicrophone.class)
    public void failingMicrophoneReportsErrorsAndNoFrames() throws Exception {
        module.onStart(collect("start"));
        module.onError(data -> results.add(((Exception) data).getMessage()));
        module.onFrameRecorded(collect("frame"));
        module.start();
        // While getState reports uninitialized, start gives only the error: no start event and no
        // recording.
        assertEquals(List.of("AudioRecord not initialized"), results);
        FailingMicrophone.initialized = true;
        module.start();
        await(() -> results.size() >= 3);
        // A set, because start and the reader's error come from different threads in no fixed
        // order. A size of three shows each arrived once and no frame was delivered.
        assertEquals(Set.of("AudioRecord not initialized", "start:true", "AudioRecord.read returned -6"), new HashSet<>(results));
        assertEquals(3, results.size());
    }

    @Test
    public void hearingHelpPlaysEachEarWithItsGain() throws Exception {
        module.initHearingPlugin();
        module.onFrameRecorded(collect("frame"));
        // With hearing help on, the frames are also played to the AudioTrack listener as stereo.
        module.setHelpOption(1);
        // Half of a 12 dB mean loss: 6 dB, about twice the amplitude; no loss: unchanged.
        module.setEarParams(JSON.parseObject("{\"left\":[12,12,12,12,12,12],\"right\":[0,0,0,0,0,0]}"));
        module.start();
        await(() -> results.size() >= 3);
        module.stop();
        short[] stereo = samples(last(played));
        // 1280 bytes: each 320-sample mono frame is played as 320 left/right pairs of two bytes
        // each.
        assertEquals(1280, last(played).length);
        assertEquals(2 * 3000, peak(stereo, 0, 2), 30);
        assertEquals(3000, peak(stereo, 1, 2), 30);

        // The stopped session's reader may still be playing its last frame.
        join(AudioRecordFun.RecordThread.class);
        // Cleared so the next asserts see only what the new channel setting plays.
        played.clear();
        module.setChannelModel(2);
        module.start();
        await(() -> !played.isEmpty());
        module.stop();
        stereo = samples(last(played));
        // With channel model 2 the left side is silent and the right keeps its 3000.
        assertEquals(0, peak(stereo, 0, 2));
        assertEquals(3000, peak(stereo, 1, 2), 30);
    }

    @Test
    public void reduceLevelLowersQuietFramesOnly() throws Exception {
        List<byte[]> frames = new CopyOnWriteArrayList<>();
        module.initHearingPlugin();
        module.onFrameRecorded(data -> frames.add(((byte[]) data).clone()));
        module.setReduceLevel(1);
        // Set before start, so every frame is at amplitude 100 from the first read.
        amplitude = 100;
        module.start();
        await(() -> frames.size() >= 8);
        module.stop();
        // Below the noise gate: 6 dB lower at level 1.
        assertEquals(50, peak(samples(last(frames)), 0, 1), 2);
    }

    @Test
    public void earParamsNeedSixValuesPerEar() {
        // The left array has only five values, so reading the sixth throws.
        assertThrows(IndexOutOfBoundsException.class, () -> module.setEarParams(
                JSON.parseObject("{\"left\":[1,2,3,4,5],\"right\":[1,2,3,4,5,6]}")));
    }

    @Test
    public void pureToneIsWrittenAndLoopedOnlyAfterInit() throws Exception {
        File wavOut = new File(app.getFilesDir(), "wav_out");
        module.playPureTone("left", 1000, 60);
        // Before initHearingPlugin no tone file is written into wav_out.
        assertFalse(wavOut.exists() && wavOut.list().length > 0);

        module.initHearingPlugin();
        File tone = new File(wavOut, "tone_left_1000_60.wav");
        // The shadow player prepares only sources it has media info for. The path is the file the
        // module writes for left, 1000, 60.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(tone.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        module.playPureTone("left", 1000, 60);
        MediaPlayer player = SyvevikAudioManager.getInstance().mpPlayProgram;
        // The tone is set up on a separate thread, so the test waits for playback.
        await(player::isPlaying);
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        // 44-byte header, then left/right 16-bit pairs (44.1 kHz): sound on the left only.
        byte[] pcm = new byte[4 * 441];
        try (RandomAccessFile f = new RandomAccessFile(tone, "r")) {
            f.seek(44);
            f.readFully(pcm);
        }
        short[] s = samples(pcm);
        assertTrue(peak(s, 0, 2) > 0);
        assertEquals(0, peak(s, 1, 2));
        // 10 ms of 1000 Hz: ten periods, twenty sign changes.
        int crossings = 0;
        // Stepping by 2 from 2 compares each left sample only with the previous left sample.
        for (int i = 2; i < s.length; i += 2) {
            crossings += (s[i] >= 0) != (s[i - 2] >= 0) ? 1 : 0;
        }
        assertEquals(20, crossings, 1);

        module.closePureTone();
        // END means the player was released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

        // Closed at once, while the tone thread is still setting the player up, and the next tone
        // played: no crash, and the next tone plays. A released player throws, as on a device.
        File next = new File(wavOut, "tone_left_2000_60.wav");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(next.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions that end the tone thread are collected in crashes, and the previous handler
        // is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            module.playPureTone("left", 1000, 60);
            module.closePureTone();
            module.playPureTone("left", 2000, 60);
            // Waits for every tone thread so the last tone is fully set up before the asserts.
            join(SyvevikAudioManager.PureToneThread.class);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
            ShadowMediaPlayer.setCreateListener(null);
        }
        assertEquals(List.of(), crashes);
        player = SyvevikAudioManager.getInstance().mpPlayProgram;
        assertTrue(player.isPlaying());
        // The playing player holds the 2000 Hz file, so the closed 1000 Hz tone did not take over
        // after the close.
        assertEquals(DataSource.toDataSource(next.getAbsolutePath()), shadowOf(player).getDataSource());
    }

    @Test
    public void envSplFlagsLoudRoomsAndNeedsPermission() {
        module.initHearingPlugin();
        module.envSpl(1, collect("loud"));
        amplitude = 20;
        // For the same first argument, amplitude 3000 reports 1 and amplitude 20 reports 0.
        module.envSpl(1, collect("quiet"));
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        module.envSpl(1, collect("denied"));
        // The call made without permission reports nothing at all.
        assertEquals(List.of("loud:1", "quiet:0"), results);
    }
}
