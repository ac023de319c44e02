package com.taldetix.autostamper.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;

import com.taldetix.autostamper.AppConfig;

/**
 * The camera screen's remembered choices: filter, beauty level, timer delay, touch capture and
 * the editor's theme, the chosen collage frame and the "new" badges, kept in the
 * "camera_settings" preferences.
 */
public class CameraManager {
    private static CameraManager instance;
    private final SharedPreferences prefs;
    public final Context context;
    /** A front-facing camera exists. */
    public boolean hasFrontCamera = false;

    private CameraManager(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("camera_settings", Context.MODE_PRIVATE);
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                hasFrontCamera = true;
            }
        }
    }

    public static synchronized CameraManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new CameraManager(app);
        }
        return instance;
    }

    public int getFilterIndex() {
        return prefs.getInt("filter_index", 0);
    }

    public void setFilterIndex(int index) {
        prefs.edit().putInt("filter_index", index).apply();
    }

    /** The last filter index stored by setFilterIndex. */
    public int getLastFilterIndex() {
        return getFilterIndex();
    }

    public void setFilterCount(int count) {
        prefs.edit().putInt("filter_count", count).apply();
    }

    /** Beauty level 0..4; the strength is level * 0.25. */
    public int getBeautyLevel() {
        return prefs.getInt("beauty_level", 2);
    }

    public void setBeautyLevel(int level) {
        prefs.edit().putInt("beauty_level", level).apply();
    }

    /** Self-timer delay in seconds: 0, 3, 5 or 10. */
    public int getTimerDelay() {
        return prefs.getInt("timer_delay", 0);
    }

    public void setTimerDelay(int seconds) {
        prefs.edit().putInt("timer_delay", seconds).apply();
    }

    /** Touch capture: a tap on the preview takes the photo. */
    public boolean isTouchScreen() {
        return prefs.getBoolean("touch_screen", false);
    }

    public void setTouchScreen(boolean on) {
        prefs.edit().putBoolean("touch_screen", on).apply();
    }

    public void setLightTheme(boolean light) {
        prefs.edit().putBoolean("light_theme", light).apply();
    }

    public boolean hasBadgeBeenSeen(String key) {
        return prefs.getBoolean("badge_seen_" + key, false);
    }

    public void markBadgeSeen(String key) {
        prefs.edit().putBoolean("badge_seen_" + key, true).apply();
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    /** Fast selfie saves through the filter view's renderer, which every device has here. */
    public boolean supportsFastSelfie() {
        return true;
    }

    public int getWatermarkType() {
        return AppConfig.getInstance().isWatermarkEnabled() ? 1 : 0;
    }

    /** Position of the chosen collage frame in CollageManager's list. */
    public int getSavedCollageIndex() {
        return prefs.getInt("collage_index", 0);
    }

    public void saveCollageIndex(int index) {
        prefs.edit().putInt("collage_index", index).apply();
    }
}
