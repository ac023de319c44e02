/*
 * Keeps process-wide app state in one shared instance: the application context and screen size set
 * by init, session fields that live only in memory, and stored settings read and written through
 * the "app_config" preferences file. Every preference method goes through getPrefs, so init must
 * have set appContext first; App does this in onCreate. Writes use apply, so they reach disk in
 * the background while later reads already see them.
 */
package com.taldetix.autostamper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's settings: one object for the process, holding the application context, the screen
 * size and the session state, with the stored settings kept in one preferences file.
 */
public class AppConfig {

    private static final String PREFS = "app_config";

    private static AppConfig instance;

    /** Screen size in pixels, filled when the application context is set. */
    public static int screenWidth;
    public static int screenHeight;

    public Context appContext;
    public int displayWidth;
    public int displayHeight;
    public boolean isExternalCapture;
    public boolean showWatermarkAnim;
    public boolean isNewVersion;
    public boolean forceHelp;
    public boolean flashSupported;
    public boolean firstWatermarkShow = true;
    public String sendPath;
    public int currentFilterIndex;
    public boolean launchCounted;

    private int currentActivity;
    /**
     * The installed app version, read in init; it is 0 when the package lookup fails.
     */
    private int versionCode;
    /**
     * Uris of outputs made in this session, held only in memory and handed out live by
     * getOutputUris.
     */
    private final List<Uri> outputUris = new ArrayList<Uri>();

    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            // The shared instance is created as an AppGlobals, which must extend AppConfig for
            // this assignment to compile.
            instance = new AppGlobals();
        }
        return instance;
    }

    /** Sets the application context, with the screen size and the version check. */
    public void init(Context context) {
        // Prefers the application context, so this process-wide object does not hold an activity;
        // a null context, or one without an application context, falls back to the argument.
        Context app = context == null || context.getApplicationContext() == null ? context : context.getApplicationContext();
        // Returning when this context is already set lets App, CommonUtil and ShopNewTagManager
        // all call init without repeating the version check.
        if (app == null || app == appContext) {
            return;
        }
        appContext = app;
        DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        try {
            PackageInfo info = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (Exception e) {
            versionCode = 0;
        }
        // A stored -1 (first run) or any other old version sets isNewVersion; e.g. stored 12 with
        // 13 installed gives true, and the write below makes the next process read 13 and get
        // false.
        isNewVersion = getPrefs().getInt("app_version", -1) != versionCode;
        putInt("app_version", versionCode);
    }

    private SharedPreferences getPrefs() {
        // appContext is null until init has run, so a call before that fails here.
        return appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key) {
        // Missing keys read as true here, unlike isFlagSet, which reads them as false.
        return getPrefs().getBoolean(key, true);
    }

    public int getInt(String key) {
        return getPrefs().getInt(key, 0);
    }

    public void putBoolean(String key, boolean value) {
        getPrefs().edit().putBoolean(key, value).apply();
    }

    public void putInt(String key, int value) {
        getPrefs().edit().putInt(key, value).apply();
    }

    public void putLong(String key, long value) {
        getPrefs().edit().putLong(key, value).apply();
    }

    /** A flag that is off until something sets it. */
    public boolean isFlagSet(String key) {
        return getPrefs().getBoolean(key, false);
    }

    public boolean getBooleanFlag(String key) {
        return isFlagSet(key);
    }

    public boolean isFirstLaunch() {
        // A missing key reads as 1, so this stays true until something stores 0 under this key.
        return getPrefs().getInt("isFirstLaunchInMain", 1) != 0;
    }

    /** True once CommonUtil.onAppLaunch has counted this process's launch. */
    public boolean isLaunchCounted() {
        return launchCounted;
    }

    /** True the first time per key in each app version. */
    public boolean isFirstShow(String key) {
        // With versionCode 13, e.g.: a stored -1 or 12 is replaced by 13 and the call returns
        // true; the next call finds 13 and returns false until the app updates.
        String versionKey = "first_show_" + key;
        if (getPrefs().getInt(versionKey, -1) == versionCode) {
            return false;
        }
        putInt(versionKey, versionCode);
        return true;
    }

    /** A new tag shows until it is cleared. */
    public boolean shouldShowNewTag(String key) {
        // Missing keys default to true, so every new tag shows until clearNewTag writes false;
        // hasBadgeBeenSeen returns the inverse.
        return getPrefs().getBoolean(key, true);
    }

    public boolean hasNewTag(String key) {
        return shouldShowNewTag(key);
    }

    public void clearNewTag(String key) {
        putBoolean(key, false);
    }

    public boolean hasBadgeBeenSeen(String key) {
        return !shouldShowNewTag(key);
    }

    public void markBadgeSeen(String key) {
        clearNewTag(key);
    }

    /** No purchase removes the ads here: nothing sets this flag. */
    public boolean isAdFree() {
        return isFlagSet("ad_free");
    }

    public boolean shouldShowVoteAnimation() {
        return getPrefs().getBoolean("vote_animation_new", true);
    }

    public void addOutputUri(Uri uri) {
        outputUris.add(uri);
    }

    public List<Uri> getOutputUris() {
        // The live list is returned, so a caller's changes and clearOutputUris show up in it
        // directly.
        return outputUris;
    }

    public void clearOutputUris() {
        outputUris.clear();
    }

    public void setCurrentActivity(int activity) {
        currentActivity = activity;
    }

    public void setWatermarkAnimState(int state) {
        putInt("watermark_anim_state", state);
    }

    /** The calibration correction of a camera, in degrees. */
    public void setCameraRotation(int cameraId, float degrees) {
        // Stored per camera id under "camera_rotation_<id>"; a read with nothing stored gives 0
        // degrees.
        getPrefs().edit().putFloat("camera_rotation_" + cameraId, degrees).apply();
    }

    public float getCameraRotation(int cameraId) {
        return getPrefs().getFloat("camera_rotation_" + cameraId, 0f);
    }

    public boolean isFrontMirror() {
        // Defaults to on when never set; isMirrorEnabled reads the same key.
        return getPrefs().getBoolean("front_mirror", true);
    }

    public boolean isMirrorEnabled() {
        return isFrontMirror();
    }

    public void setFrontMirror(boolean on) {
        putBoolean("front_mirror", on);
    }

    /**
     * Defaults until set: saving the original and fast selfie mode are off, and saving to the
     * album and the watermark are on.
     */
    public boolean isSaveOriginal() {
        return getPrefs().getBoolean("save_original", false);
    }

    public void setSaveOriginal(boolean on) {
        putBoolean("save_original", on);
    }

    public boolean isSaveToAlbum() {
        return getPrefs().getBoolean("save_to_album", true);
    }

    public boolean isFastSelfieMode() {
        return getPrefs().getBoolean("fast_selfie", false);
    }

    public void setFastSelfieMode(boolean on) {
        putBoolean("fast_selfie", on);
    }

    public boolean isWatermarkEnabled() {
        return getPrefs().getBoolean("watermark_enabled", true);
    }

    public void setWatermarkEnabled(boolean on) {
        putBoolean("watermark_enabled", on);
    }

    public int getWatermarkIndex() {
        return getPrefs().getInt("watermark_index", 0);
    }

    public void setWatermarkIndex(int index) {
        putInt("watermark_index", index);
    }
}
