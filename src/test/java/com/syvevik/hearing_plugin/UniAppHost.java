/*
 * Plays a call script against HearingModule the way the uni-app runtime and a device would. run
 * wires a fake microphone that replays a PCM file in real time, and an AudioTrack listener that
 * measures and optionally saves what is played. It then reads the script line by line. host
 * handles device actions such as permissions, plugging, waiting and clicks, and passes any other
 * word to call, which invokes the matching @UniJSMethod by reflection. After every line, settle
 * runs the main looper and does the system's part, such as creating started components and
 * granting capture.
 */
package com.syvevik.hearing_plugin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioSystem;
import android.os.Looper;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The example host: does the uni-app runtime's part for HearingModule, with Robolectric as
 * Android. Not a test (surefire's default includes skip it); run it as the README says, with
 * -Dcalls=FILE (one call a line, see examples/main.calls) and optionally -Dplayed=FILE for what
 * the headset plays (16 kHz 16-bit stereo PCM).
 */
@RunWith(RobolectricTestRunner.class)
public class UniAppHost {
    private Application app;
    private final HearingModule module = new HearingModule();
    private ActivityController<? extends Activity> page;
    private ServiceController<DisplayService> display;
    /**
     * Volatile: set on the test thread by a mic line and read on the recording thread inside
     * readMic.
     */
    private volatile byte[] mic = new byte[0];
    /**
     * micPos is the byte offset into mic that is due next. micStart is when that file began, the
     * clock readMic paces against.
     */
    private volatile long micPos, micStart;
    /**
     * The recorder last reported, so the open message prints once per new AudioRecord.
     */
    private volatile AudioRecord lastRecord;
    /**
     * Written by the playback listener, then read and reset by reportHeadset on the test thread.
     */
    private volatile int leftPeak, rightPeak, playedBytes;
    /**
     * The last toast text seen, so settle prints a toast only when it changes.
     */
    private String lastToast;

    @Test
    public void run() throws Exception {
        // Android log output goes to standard output alongside the host's own lines.
        ShadowLog.stream = System.out;
        app = RuntimeEnvironment.getApplication();
        module.mUniSDKInstance = new UniSDKInstance(app);
        // Every data source gets media info, so the shadow player can prepare whatever tone file
        // the module writes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Until a mic line sets a file, reads are timed from here and return silence.
        micStart = System.currentTimeMillis();
        ShadowAudioRecord.setSourceProvider(record -> {
            if (record != lastRecord) {
                lastRecord = record;
                System.out.println("host: microphone opened at " + record.getSampleRate() + " Hz, preferred input "
                        + (record.getPreferredDevice() == null ? "none" : "type " + record.getPreferredDevice().getType()));
            }
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInByteArray(byte[] buf, int offset, int size, boolean blocking) {
                    return readMic(buf, offset, size, record.getSampleRate());
                }
            };
        });
        String playedFile = System.getProperty("played");
        // Opened once, written from the playback thread, and closed after the script ends.
        OutputStream played = playedFile == null ? null : new FileOutputStream(playedFile);
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> headset(data, played));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // Splits at the first run of blanks: the first word names the action, and the rest is
            // its argument text, empty if there is none.
            String[] words = line.split("\\s+", 2);
            host(words[0], words.length > 1 ? words[1] : "");
            // Settles after every line so broadcasts, started components and toasts are handled
            // before the next line.
            settle();
        }
        reportHeadset();
        module.stop();
        if (played != null) {
            played.close();
        }
    }

    /** Android's and the devices' part, or else a JavaScript call of the module. */
    private void host(String name, String rest) throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // True only for plug; unplug and every other action leave it false, which is also what
        // unplug needs.
        boolean on = name.equals("plug");
        switch (name) {
            case "grant":
                shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
                break;
            case "deny":
                shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
                break;
            case "mic":
                mic = Files.readAllBytes(Paths.get(rest));
                micPos = 0;
                micStart = System.currentTimeMillis();
                break;
            case "plug":
            case "unplug":
                // Any word other than wired is taken as a bluetooth headset.
                if (rest.equals("wired")) {
                    audio.setWiredHeadsetOn(on);
                    // While plugged, the input list gains the wired headset mic, so a microphone
                    // choice can find it.
                    shadowOf(audio).setInputDevices(on
                            ? List.of(HeadsetTest.inputDevice(AudioSystem.DEVICE_IN_BUILTIN_MIC), HeadsetTest.inputDevice(AudioSystem.DEVICE_IN_WIRED_HEADSET))
                            : List.of(HeadsetTest.inputDevice(AudioSystem.DEVICE_IN_BUILTIN_MIC)));
                    // Sticky as on a device, so a listener registered later still gets the last
                    // plug state.
                    app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", on ? 1 : 0));
                } else {
                    audio.setBluetoothScoOn(on);
                    app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE,
                            on ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED));
                }
                break;
            case "wait":
                // Runs the looper every 10 ms for the given number of milliseconds, so callbacks
                // posted from the recording and tone threads are delivered meanwhile.
                for (long end = System.currentTimeMillis() + Long.parseLong(rest); System.currentTimeMillis() < end; ) {
                    settle();
                    Thread.sleep(10);
                }
                reportHeadset();
                break;
            case "click":
                // Resolves the view id from its resource name within the app's package.
                int id = app.getResources().getIdentifier(rest, "id", app.getPackageName());
                Dialog dialog = ShadowDialog.getLatestDialog();
                // A showing dialog is searched first, then the open page.
                View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
                if (view == null && page != null) {
                    view = page.get().findViewById(id);
                }
                System.out.println(view != null && view.performClick() ? "host: clicked " + rest : "host: no view " + rest);
                // After a click while the service exists, prints whether it streams, where to, and
                // whether audio is on.
                if (DisplayService.Companion.getINSTANCE() != null) {
                    stream();
                }
                break;
            default:
                call(name, rest);
        }
    }

    /** Calls the @UniJSMethod of that name with the arguments as its parameter types. */
    private void call(String name, String rest) throws Exception {
        // For example, "left" 1000 60 gives three arguments, which match a method with three
        // parameters once callback parameters are left out of the count.
        List<Object> args = splitJson(rest);
        for (Method method : HearingModule.class.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            // Callback parameters take no script argument; each gets a printing callback named
            // after the method.
            long callbacks = List.of(types).stream().filter(UniJSCallback.class::equals).count();
            if (!method.getName().equals(name) || method.getAnnotation(UniJSMethod.class) == null || types.length - callbacks != args.size()) {
                continue;
            }
            Object[] values = new Object[types.length];
            for (int i = 0, a = 0; i < types.length; i++) {
                // Script values fill the other parameters in order, converted by fastjson to each
                // parameter's type, for example an Integer to int.
                values[i] = types[i] == UniJSCallback.class ? callback(name)
                        : TypeUtils.cast(args.get(a++), types[i], ParserConfig.getGlobalInstance());
            }
            try {
                Object result = method.invoke(module, values);
                if (method.getReturnType() != void.class) {
                    System.out.println(name + " returned " + result);
                }
            } catch (java.lang.reflect.InvocationTargetException e) {
                // The method's own exception is unwrapped and printed, and the script goes on.
                System.out.println(name + " threw " + e.getCause());
            }
            // Only the first matching method is called.
            return;
        }
        // Reached when no method has that name, the annotation, and that count of non-callback
        // parameters.
        System.out.println("host: no @UniJSMethod " + name + " with " + args.size() + " arguments");
    }

    private static UniJSCallback callback(String name) {
        return data -> {
            if (data instanceof byte[]) {
                byte[] frame = (byte[]) data;
                int peak = 0;
                // Frames are 16-bit little-endian samples. The peak is the largest absolute
                // sample, and a trailing odd byte is skipped.
                for (int i = 0; i + 1 < frame.length; i += 2) {
                    peak = Math.max(peak, Math.abs(AudioRecordFun.byteArray2short(frame, i)));
                }
                System.out.println(name + " callback: " + frame.length + " bytes, peak " + peak);
            } else {
                System.out.println(name + " callback: " + data);
            }
        };
    }

    /** JSON values separated by blanks: "left" 1000 40, or {"left":[...],"right":[...]}. */
    private static List<Object> splitJson(String text) {
        List<Object> values = new ArrayList<>();
        int depth = 0, start = 0;
        boolean quoted = false;
        // Runs one step past the end with a blank, so the last value is flushed like the others.
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : ' ';
            // A quote that follows a backslash does not toggle quoting.
            if (c == '"' && (i == 0 || text.charAt(i - 1) != '\\')) {
                quoted = !quoted;
            } else if (!quoted && (c == '{' || c == '[')) {
                depth++;
            } else if (!quoted && (c == '}' || c == ']')) {
                depth--;
            } else if (!quoted && depth == 0 && Character.isWhitespace(c)) {
                // A blank outside quotes and brackets ends a value. A run of blanks leaves empty
                // spans, which are skipped.
                if (i > start) {
                    // For example, "left" 1000 yields the String left and the Integer 1000, while
                    // blanks inside braces sit at depth one and do not split the object.
                    values.add(JSON.parse(text.substring(start, i)));
                }
                start = i + 1;
            }
        }
        return values;
    }

    /**
     * The microphone: the PCM file in real time from the "mic" line on, then silence. A read gets
     * the sound from now on, when it has been "heard"; what came while nothing read is lost.
     */
    private int readMic(byte[] buf, int offset, int size, int sampleRate) {
        // Jumps ahead to the real-time position. At 16 kHz mono 16-bit that is 32000 bytes a
        // second, so after 500 ms micPos is at least 16000, and sound nobody read in time is
        // dropped.
        micPos = Math.max(micPos, (System.currentTimeMillis() - micStart) * 2 * sampleRate / 1000);
        // The time when this read's last byte has been heard. For 640 bytes at 16 kHz that is 20
        // ms past micPos's own time, and the read sleeps until then.
        long due = micStart + (micPos + size) * 1000 / (2L * sampleRate) - System.currentTimeMillis();
        try {
            Thread.sleep(Math.max(0, due));
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the recording thread can still see it.
            Thread.currentThread().interrupt();
        }
        for (int i = 0; i < size; i++, micPos++) {
            // Past the end of the file the microphone gives silence.
            buf[offset + i] = micPos < mic.length ? mic[(int) micPos] : 0;
        }
        return size;
    }

    private void headset(byte[] data, OutputStream played) {
        // Played data is 16-bit stereo: each 4-byte step holds a left and then a right sample, and
        // a trailing partial pair is skipped.
        for (int i = 0; i + 3 < data.length; i += 4) {
            leftPeak = Math.max(leftPeak, Math.abs(AudioRecordFun.byteArray2short(data, i)));
            rightPeak = Math.max(rightPeak, Math.abs(AudioRecordFun.byteArray2short(data, i + 2)));
        }
        playedBytes += data.length;
        try {
            if (played != null) {
                played.write(data);
            }
        } catch (java.io.IOException e) {
            // The listener cannot throw checked exceptions, so a write failure is rethrown
            // unchecked.
            throw new RuntimeException(e);
        }
    }

    private static void stream() {
        DisplayService service = DisplayService.Companion.getINSTANCE();
        System.out.println("host: streaming " + service.isStreaming() + " to " + service.rtmpDisplay.getUrl()
                + ", audio " + (service.rtmpDisplay.isAudioMuted() ? "off" : "on"));
    }

    private void reportHeadset() {
        if (playedBytes > 0) {
            System.out.println("headset played " + playedBytes + " bytes, peak left " + leftPeak + " right " + rightPeak);
            // The counters restart, so each report covers only what played since the last one.
            playedBytes = leftPeak = rightPeak = 0;
        }
    }

    /** Runs the main looper; creates what the code started and grants screen capture. */
    private void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null && DisplayService.Companion.getINSTANCE() == null) {
            // Created only once: a start while a service already exists is taken off the queue and
            // ignored. startCommand delivers the start intent as the system would.
            display = Robolectric.buildService(DisplayService.class, service).create().startCommand(0, 1);
            System.out.println("host: service " + service.getComponent().getShortClassName() + " created");
        }
        Intent activity = shadowOf(app).getNextStartedActivity();
        if (activity != null && activity.getComponent().getClassName().equals(ScreenShareActivity.class.getName())) {
            // setup runs the page through create, start and resume, and settling again handles the
            // service and dialog it starts.
            page = Robolectric.buildActivity(ScreenShareActivity.class, activity).setup();
            System.out.println("host: page " + activity.getComponent().getShortClassName() + " shown");
            settle();
        } else if (activity != null && page != null) {
            System.out.println("host: screen capture granted");
            shadowOf(page.get()).receiveResult(activity, Activity.RESULT_OK, new Intent());
            stream();
        }
        if (page != null) {
            if (page.get().isFinishing()) {
                page.pause().stop().destroy();
                page = null;
                System.out.println("host: page closed");
            }
        }
        // The stop request is taken off the queue even when there is no service to destroy.
        if (shadowOf(app).getNextStoppedService() != null && display != null) {
            display.destroy();
            display = null;
            System.out.println("host: service stopped");
        }
        String toast = ShadowToast.getTextOfLatestToast();
        // The latest toast stays until another is shown, so the same text is printed only once in
        // a row.
        if (toast != null && !toast.equals(lastToast)) {
            System.out.println("toast: " + toast);
        }
        lastToast = toast;
    }
}
