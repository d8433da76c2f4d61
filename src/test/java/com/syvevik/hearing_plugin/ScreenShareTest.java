/*
 * Robolectric tests of the screen-share page together with DisplayService. Robolectric records
 * service starts without running them, so open builds the page and then creates the DisplayService
 * it asked for, which sets INSTANCE. grant confirms the page's sheet, checks that the page asked
 * for the system screen-capture intent, and answers with RESULT_OK. The tests then check the
 * stream, foreground notification, mic and speaker buttons and icons, hang-up, the refusal paths,
 * and whether leaving the page stops the service.
 */
package com.syvevik.hearing_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.widget.ImageButton;

import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The screen-share page and DisplayService. */
@RunWith(RobolectricTestRunner.class)
public class ScreenShareTest {
    private Application app;
    private ServiceController<DisplayService> service;
    /**
     * The page from the last open call, kept so a test can drive its lifecycle.
     */
    private ActivityController<ScreenShareActivity> page;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        if (service != null) {
            // Runs onDestroy, which stops any stream and clears INSTANCE, so the next test starts
            // without a service.
            service.destroy();
        }
    }

    /** Opens the page and creates the service it starts, as Android would. */
    private ScreenShareActivity open() {
        page = Robolectric.buildActivity(ScreenShareActivity.class).setup();
        // A page that starts no service yields null here, and then no service is built.
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            assertEquals(DisplayService.class.getName(), started.getComponent().getClassName());
            service = Robolectric.buildService(DisplayService.class, started).create();
        }
        return page.get();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    private static int icon(ImageButton button) {
        // The resource id the button's current drawable was loaded from, used to compare icons.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    /** Confirms the sheet and grants the screen capture. */
    private void grant(ScreenShareActivity activity) {
        click(ShadowDialog.getLatestDialog(), R.id.btn_confirm);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(179, request.requestCode);
        MediaProjectionManager projection = (MediaProjectionManager) app.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // filterEquals compares action, data, type, component and categories, but not extras.
        assertTrue(projection.createScreenCaptureIntent().filterEquals(request.intent));
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
    }

    @Test
    public void toNativePageStartsTheScreenSharePage() {
        HearingModule module = new HearingModule();
        module.mUniSDKInstance = new UniSDKInstance(app);
        module.toNativePage();
        assertEquals(ScreenShareActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void grantedCaptureStreamsAndTheControlsDriveIt() {
        ScreenShareActivity activity = open();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        grant(activity);
        // Set by onCreate of the service that open built.
        DisplayService display = DisplayService.Companion.getINSTANCE();
        assertTrue(display.isStreaming());
        assertEquals("rtmp://192.168.1.16:1935/app/12346", display.rtmpDisplay.getUrl());
        // The service went to the foreground while preparing the stream.
        assertNotNull(shadowOf(display).getLastForegroundNotification());

        ImageButton mic = activity.findViewById(R.id.btn_mic);
        mic.performClick();
        // Each click on the mic button toggles the stream's audio mute and swaps the icon to
        // match.
        assertTrue(display.rtmpDisplay.isAudioMuted());
        assertEquals(R.drawable.ic_service_mic_off, icon(mic));
        mic.performClick();
        assertFalse(display.rtmpDisplay.isAudioMuted());
        assertEquals(R.drawable.ic_service_mic_on, icon(mic));

        ImageButton speaker = activity.findViewById(R.id.btn_screen);
        // For the screen button only the icon is checked.
        speaker.performClick();
        assertEquals(R.drawable.ic_service_speaker_off, icon(speaker));
        speaker.performClick();
        assertEquals(R.drawable.ic_service_speaker_on, icon(speaker));

        activity.findViewById(R.id.btn_hang_up).performClick();
        // Hang-up stops the stream, finishes the page and shows a toast.
        assertFalse(display.isStreaming());
        assertTrue(activity.isFinishing());
        assertEquals("已挂断", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelBackAndRefusedCaptureEndWithoutStream() {
        ScreenShareActivity activity = open();
        // Cancel on the confirm sheet finishes the page.
        click(ShadowDialog.getLatestDialog(), R.id.btn_cancel);
        assertTrue(activity.isFinishing());

        // Built without open, so no further service is created, and INSTANCE stays the one from
        // the first page.
        activity = Robolectric.buildActivity(ScreenShareActivity.class).setup().get();
        activity.findViewById(R.id.btn_back).performClick();
        assertTrue(activity.isFinishing());

        activity = Robolectric.buildActivity(ScreenShareActivity.class).setup().get();
        click(ShadowDialog.getLatestDialog(), R.id.btn_confirm);
        // Refused with null data: the page shows the toast and the service does not stream.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("No permissions available", ShadowToast.getTextOfLatestToast());
        assertFalse(DisplayService.Companion.getINSTANCE().isStreaming());

        // Refused with a result intent all the same.
        activity = Robolectric.buildActivity(ScreenShareActivity.class).setup().get();
        click(ShadowDialog.getLatestDialog(), R.id.btn_confirm);
        // Cleared so the toast checked next is the one this refusal shows.
        ShadowToast.reset();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, new Intent());
        assertEquals("No permissions available", ShadowToast.getTextOfLatestToast());
        assertFalse(DisplayService.Companion.getINSTANCE().isStreaming());
    }

    @Test
    public void leavingStopsTheServiceOnlyWithoutLiveStream() {
        open();
        grant(page.get());
        // Leaving while streaming asks for no service stop.
        page.pause().stop().destroy();
        assertNull(shadowOf(app).getNextStoppedService());
        // Back on the page while streaming: no confirm sheet, and leaving keeps the stream.
        ShadowDialog.reset();
        open();
        assertNull(ShadowDialog.getLatestDialog());
        DisplayService.Companion.getINSTANCE().stopStream();
        // Once the stream is stopped, leaving the page stops DisplayService.
        page.pause().stop().destroy();
        assertEquals(DisplayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
