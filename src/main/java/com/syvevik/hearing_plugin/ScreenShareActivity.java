/*
 * Controls a screen-streaming session run by DisplayService, reached through its companion
 * INSTANCE. onCreate styles the window, takes audio focus and starts the service if no instance
 * exists. It then shows a non-cancelable sheet unless a stream is already running. Confirming
 * launches the service's capture intent, and a granted result prepares and starts the stream to a
 * fixed address. Buttons toggle the mic, swap the screen icon and hang up, and onDestroy stops the
 * service only when it is neither streaming nor recording.
 */
package com.syvevik.hearing_plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public class ScreenShareActivity extends AppCompatActivity {

    private static final String TAG = "ScreenShareActivity";

    private final int REQUEST_CODE_STREAM = 179;
    private final int REQUEST_CODE_RECORD = 180;

    private boolean isMicEnable = true;
    private boolean isScreenEnable = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_share);
        // Drawing system bar backgrounds and clearing translucent status let setStatusBarColor
        // take effect. The screen stays on while this page is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().setStatusBarColor(getResources().getColor(android.R.color.background_dark));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initClicks();
        showWarningDialog();

        AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Focus is requested with no change listener, so loss of focus is not observed here.
        mAudioManager.requestAudioFocus(null,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);

        if(DisplayService.Companion.getINSTANCE() == null) {
            Intent intent = new Intent(this, DisplayService.class);
            startService(intent);
        }

    }

    private void showWarningDialog() {
        final BottomSheetDialog dialog = new BottomSheetDialog(this);
        // Not cancelable, so only the two buttons close it: cancel leaves the page, and confirm
        // asks for capture and dismisses the sheet.
        dialog.setCancelable(false);
        final View view = getLayoutInflater().inflate(R.layout.bottom_sheet, null);
        dialog.setContentView(view);
        BottomSheetBehavior mBehavior = BottomSheetBehavior.from((View) view.getParent());
        view.findViewById(R.id.btn_cancel).setOnClickListener(v -> {
            finish();
        });
        view.findViewById(R.id.btn_confirm).setOnClickListener(v -> {
            // The request code ties the result back to onActivityResult, where the stream is
            // started.
            startActivityForResult(DisplayService.Companion.getINSTANCE().sendIntent(), REQUEST_CODE_STREAM);
            dialog.dismiss();
        });
        DisplayService displayService = DisplayService.Companion.getINSTANCE();
        //如果正在推流了，就不显示弹框了
        if (displayService == null || !displayService.isStreaming()) {
            dialog.show();
        }
    }

    private void initClicks() {


        findViewById(R.id.btn_back).setOnClickListener(v -> {
            finish();
        });

        ImageButton ibMic = findViewById(R.id.btn_mic);
        ibMic.setOnClickListener(v -> {
            DisplayService displayService = DisplayService.Companion.getINSTANCE();
            if (displayService != null) {
                // isMicEnable starts true and flips only when a service exists. Without one,
                // neither the mic state nor the icon changes.
                if (isMicEnable) {
                    displayService.disableMic();
                    ibMic.setImageResource(R.drawable.ic_service_mic_off);
                    isMicEnable = false;
                } else {
                    displayService.enableMic();
                    ibMic.setImageResource(R.drawable.ic_service_mic_on);
                    isMicEnable = true;
                }
            }
        });

        ImageButton ibScreen = findViewById(R.id.btn_screen);
        ibScreen.setOnClickListener(v -> {
            if (isScreenEnable) {
                ibScreen.setImageResource(R.drawable.ic_service_speaker_off);
                isScreenEnable = false;
            } else {
                ibScreen.setImageResource(R.drawable.ic_service_speaker_on);
                isScreenEnable = true;
            }
        });

        ImageButton ibHangUp = findViewById(R.id.btn_hang_up);
        ibHangUp.setOnClickListener(v -> {
            // The stream is stopped before leaving, so onDestroy can find the service idle and
            // stop it.
            DisplayService.Companion.getINSTANCE().stopStream();
            finish();
            Toast.makeText(this,"已挂断",Toast.LENGTH_SHORT).show();
        });
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        DisplayService displayService = DisplayService.Companion.getINSTANCE();
        // A service that is still streaming or recording keeps running after the page closes, so
        // the session survives leaving this screen.
        if (displayService != null && !displayService.isStreaming() && !displayService.isRecording()) {
            Intent intent = new Intent(this, DisplayService.class);
            stopService(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Either request proceeds only when the capture was granted (RESULT_OK) with data.
        if (data != null && (requestCode == REQUEST_CODE_STREAM || requestCode == REQUEST_CODE_RECORD) && resultCode == Activity.RESULT_OK) {
            DisplayService displayService = DisplayService.Companion.getINSTANCE();
            if(displayService != null) {
                // The same endpoint is prepared with the capture grant and then started. If the
                // service is gone, the grant is dropped without any message.
                displayService.prepareStreamRtp("rtmp://192.168.1.16:1935/app/12346", resultCode, data);
                displayService.startStreamRtp("rtmp://192.168.1.16:1935/app/12346");
            }
        } else {
            Toast.makeText(this, "No permissions available", Toast.LENGTH_SHORT).show();
        }
    }
}
