package com.melnetor.config;

import android.content.Context;

/** Switches for features that can be turned on per install; all are off until set. */
public class FeatureFlags {

    public static final String ART_FILTER = "feature_art_filter";

    private static final String PREFS = "feature_flags";

    public static boolean isEnabled(Context context, String feature) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(feature, false);
    }
}
