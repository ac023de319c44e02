/*
 * hasShortcut reads a "created" flag from the "shortcut" preferences, and createShortcut
 * broadcasts the launcher's install-shortcut action and then sets that flag.
 */
package com.melnetor.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/** The launcher shortcut to the gallery: made once, remembered in preferences. */
public class ShortcutUtil {

    private static final String PREFS = "shortcut";

    public static boolean hasShortcut(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("created", false);
    }

    public void createShortcut(Activity activity, String name, Intent target, int iconRes, boolean duplicate) {
        Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, target);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(activity, iconRes));
        intent.putExtra("duplicate", duplicate);
        activity.sendBroadcast(intent);
        // The flag is set as soon as the broadcast is sent; whether a launcher actually added the
        // shortcut is not observed.
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("created", true).apply();
    }
}
