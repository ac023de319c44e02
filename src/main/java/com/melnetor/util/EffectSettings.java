/*
 * Stores the camera's blur and vignette switches in the "effect_settings" preferences file, both
 * off until set. One instance is shared and keeps the application context, so the context passed
 * on later calls is ignored.
 */
package com.melnetor.util;

import android.content.Context;
import android.content.SharedPreferences;

/** The camera's blur and vignette switches, kept in preferences. */
public class EffectSettings {

    private static EffectSettings instance;
    private final SharedPreferences prefs;

    private EffectSettings(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("effect_settings", Context.MODE_PRIVATE);
    }

    public static synchronized EffectSettings getInstance(Context context) {
        if (instance == null) {
            instance = new EffectSettings(context);
        }
        return instance;
    }

    public boolean isBlurOn() {
        return prefs.getBoolean("blur", false);
    }

    /**
     * apply writes to disk in the background, while a read right after already sees the new value.
     */
    public void setBlurOn(boolean on) {
        prefs.edit().putBoolean("blur", on).apply();
    }

    public boolean isVignetteOn() {
        return prefs.getBoolean("vignette", false);
    }

    public void setVignetteOn(boolean on) {
        prefs.edit().putBoolean("vignette", on).apply();
    }
}
