package com.melnetor.share;

import android.content.Context;
import android.content.SharedPreferences;

import com.taldetix.autostamper.AppConfig;

/**
 * The share screens' stored values ("from_type", "path") and the switches for their extra
 * buttons, in one preferences file of the application context.
 */
public class ShareSettings {

    private static SharedPreferences prefs() {
        return AppConfig.getInstance().appContext.getSharedPreferences("share_settings", Context.MODE_PRIVATE);
    }

    public static void saveInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public static void saveString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    /** The contest button shows unless "beauty_contest_enabled" was turned off. */
    public static boolean isBeautyContestEnabled(Context context) {
        return context.getSharedPreferences("share_settings", Context.MODE_PRIVATE)
                .getBoolean("beauty_contest_enabled", true);
    }

    /** The makeup button shows unless "makeup_enabled" was turned off. */
    public static boolean isMakeupEnabled() {
        return prefs().getBoolean("makeup_enabled", true);
    }
}
