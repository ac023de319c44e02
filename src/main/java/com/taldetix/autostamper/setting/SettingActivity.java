/*
 * Binds five checkboxes to stored settings: each box starts from the stored value and writes each
 * change straight back. Four of them go through AppConfig, and touch capture goes through
 * CameraManager. The two calibration rows start CameraActivity for a result, with extras marking
 * the launch as coming from settings and giving the camera id. Nothing is saved on leaving the
 * screen, since each change is written at once.
 */
package com.taldetix.autostamper.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.taldetix.autostamper.AppConfig;
import com.taldetix.autostamper.BaseActivity;
import com.taldetix.autostamper.R;
import com.taldetix.autostamper.camera.CameraActivity;
import com.taldetix.autostamper.camera.CameraManager;

/**
 * The settings the camera and editors read (save original, watermark, fast selfie, front mirror,
 * touch capture) and the two calibration entries, which open the camera in calibration mode for
 * the front (id 1) or back (id 0) camera.
 */
public class SettingActivity extends BaseActivity {
    /**
     * Request code for the calibration launch; the result comes back to onActivityResult under
     * this code.
     */
    private static final int REQUEST_CALIBRATE = 1;

    private AppConfig appConfig = AppConfig.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        final CameraManager cameraManager = CameraManager.getInstance(getApplicationContext());

        bindCheck(R.id.setting_save_original, appConfig.isSaveOriginal(), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                appConfig.setSaveOriginal(checked);
            }
        });
        bindCheck(R.id.setting_watermark, appConfig.isWatermarkEnabled(), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                appConfig.setWatermarkEnabled(checked);
            }
        });
        bindCheck(R.id.setting_fast_selfie, appConfig.isFastSelfieMode(), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                appConfig.setFastSelfieMode(checked);
            }
        });
        bindCheck(R.id.setting_front_mirror, appConfig.isFrontMirror(), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                appConfig.setFrontMirror(checked);
            }
        });
        // Touch capture is read from and written to CameraManager, not AppConfig like the other
        // four.
        bindCheck(R.id.setting_touch_capture, cameraManager.isTouchScreen(), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                cameraManager.setTouchScreen(checked);
            }
        });
        findViewById(R.id.setting_calibrate_front).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCalibration(1);
            }
        });
        findViewById(R.id.setting_calibrate_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCalibration(0);
            }
        });
    }

    private void bindCheck(int id, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
        CheckBox box = (CheckBox) findViewById(id);
        // The box is checked before the listener is attached, so the starting state is not written
        // back. In the other order, each stored true value would call its setter once on opening.
        box.setChecked(checked);
        box.setOnCheckedChangeListener(listener);
    }

    private void startCalibration(int cameraId) {
        Intent intent = new Intent(this, CameraActivity.class);
        // Keys and value types must match what CameraActivity looks up; cameraID goes in as an
        // int.
        intent.putExtra("is_from_setting", "setting");
        intent.putExtra("cameraID", cameraId);
        startActivityForResult(intent, REQUEST_CALIBRATE);
    }
}
