package com.taldetix.autostamper;

import android.content.Context;

/**
 * The process-wide state beside the settings: the same object as AppConfig.getInstance(), with
 * the flags that the contest and makeup screens share.
 */
public class AppGlobals extends AppConfig {

    /** Set when the user's contest works changed; the contest home reloads them on resume. */
    public static boolean worksChanged;

    public Context context;

    public static AppGlobals get() {
        return (AppGlobals) AppConfig.getInstance();
    }

    @Override
    public void init(Context c) {
        super.init(c);
        context = appContext;
    }

    public String getLastMakeupPath() {
        return context.getSharedPreferences("app_config", Context.MODE_PRIVATE).getString("last_makeup_path", null);
    }

    public void setLastMakeupPath(String path) {
        context.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit().putString("last_makeup_path", path).apply();
    }

    /** The watermark list is shown as a hint once. */
    public boolean shouldShowWatermarkHint() {
        if (!getBoolean("watermark_hint")) {
            return false;
        }
        putBoolean("watermark_hint", false);
        return true;
    }
}
