/*
 * Robolectric tests of the headset side of HearingModule and of HeadsetPlugReceiver. Wired plug
 * and bluetooth broadcasts go through the application, and the main looper is run so registered
 * receivers see them. The shadow AudioManager's wired and SCO flags drive the headset type. Fake
 * input devices and a shadow AudioRecord source let a test read which device the module's recorder
 * prefers. Each test builds a fresh module bound to a UniSDKInstance, and tearDown stops it so no
 * recording thread is left running.
 */
package com.syvevik.hearing_plugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioPort;
import android.media.AudioRecord;
import android.media.AudioSystem;
import android.os.Looper;

import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Microphone choice, headset type and headset events. */
@RunWith(RobolectricTestRunner.class)
public class HeadsetTest {
    private Application app;
    private HearingModule module;
    private AudioManager audioManager;
    /**
     * Everything the listeners report, in arrival order, compared whole at the end of a test.
     */
    private final List<Object> events = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        module = new HearingModule();
        module.mUniSDKInstance = new UniSDKInstance(app);
        audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    @After
    public void tearDown() {
        module.stop();
    }

    private static Intent plug(int state) {
        return new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state);
    }

    private static Intent bluetooth(int state) {
        return new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, state);
    }

    /** The plug broadcast is sticky, the bluetooth one is not. */
    private void send(Intent intent) {
        if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
            // Sticky, so a receiver registered later is handed the last plug state at once, as on
            // a device.
            app.sendStickyBroadcast(intent);
        } else {
            app.sendBroadcast(intent);
        }
        // Broadcasts are delivered on the main looper; idling it makes delivery finish before the
        // next line runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void receiverTellsConnectAndDisconnectOfBothKinds() {
        HeadsetPlugReceiver receiver = new HeadsetPlugReceiver();
        receiver.setListener(new HeadSetListener() {
            @Override
            public void connected() {
                events.add("connected");
            }

            @Override
            public void disconnected() {
                events.add("disconnected");
            }
        });
        // Five broadcasts but four events: the connecting state maps to neither connected nor
        // disconnected.
        for (Intent intent : new Intent[] {plug(1), plug(0), bluetooth(BluetoothProfile.STATE_CONNECTED),
                bluetooth(BluetoothProfile.STATE_CONNECTING), bluetooth(BluetoothProfile.STATE_DISCONNECTED)}) {
            receiver.onReceive(app, intent);
        }
        assertEquals(List.of("connected", "disconnected", "connected", "disconnected"), events);
    }

    @Test
    public void headsetListenerSkipsTheFirstEventAfterEachRegistration() {
        send(plug(1));
        // Registering replays the sticky plug(1), and the module skips that first event, so it
        // adds nothing to events.
        module.registerHeadsetListener(events::add);
        shadowOf(Looper.getMainLooper()).idle();
        send(plug(0));
        send(bluetooth(BluetoothProfile.STATE_CONNECTED));
        module.unRegisterHeadsetListener();
        // While unregistered, this plug(1) reaches no listener. The next registration replays it
        // and skips it again, which leaves only the two later events.
        send(plug(1));
        module.registerHeadsetListener(events::add);
        send(plug(0));
        send(plug(1));
        // The module reports the strings disConnected and connected, which are not the listener
        // method names used in the receiver test.
        assertEquals(List.of("disConnected", "connected", "disConnected", "connected"), events);
    }

    @Test
    public void headsetTypeTellsWiredFromBluetooth() {
        // With neither flag set the type is 0; the wired flag gives 1, and with that flag off the
        // SCO flag gives 2.
        assertEquals(0, module.getHeadsetType());
        audioManager.setWiredHeadsetOn(true);
        assertEquals(1, module.getHeadsetType());
        audioManager.setWiredHeadsetOn(false);
        audioManager.setBluetoothScoOn(true);
        assertEquals(2, module.getHeadsetType());
    }

    /** An input device as Android lists it: the builder makes output ports only. */
    static AudioDeviceInfo inputDevice(int internalType) {
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().build();
        // The device's port is reached by reflection. Its internal type and source role are set so
        // getType reports the matching input type, which the later asserts rely on.
        Object port = ReflectionHelpers.getField(device, "mPort");
        ReflectionHelpers.setField(port, "mType", internalType);
        ReflectionHelpers.setField(port, "mRole", AudioPort.ROLE_SOURCE);
        return device;
    }

    @Test
    public void microphoneChoiceIsTheRecordersPreferredDevice() throws Exception {
        shadowOf(audioManager).setInputDevices(List.of(
                inputDevice(AudioSystem.DEVICE_IN_BUILTIN_MIC), inputDevice(AudioSystem.DEVICE_IN_WIRED_HEADSET)));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // An array, so the source provider lambda can hand back the recorder it is called with.
        AudioRecord[] recorder = new AudioRecord[1];
        ShadowAudioRecord.setSourceProvider(record -> {
            recorder[0] = record;
            return new ShadowAudioRecord.AudioRecordSource() {};
        });
        module.setMicrophone(1);
        module.start();
        // The recorder is made on the module's recording thread, so the test waits until the
        // provider has seen it.
        HearingModuleTest.await(() -> recorder[0] != null);
        assertEquals(AudioDeviceInfo.TYPE_WIRED_HEADSET, recorder[0].getPreferredDevice().getType());
        // Changing the choice while recording moves the same recorder's preferred device to the
        // built-in mic.
        module.setMicrophone(0);
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_MIC, recorder[0].getPreferredDevice().getType());
    }
}
