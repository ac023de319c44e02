package com.ufotosoft.share.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Sends pictures and links to other apps through ACTION_SEND.
 */
public class ShareUtil {

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Starts the send intent in the given app when it is installed, otherwise in the system
     * chooser (also when packageName is null).
     */
    public static void share(Context context, Intent send, String packageName, String title) {
        Intent intent = send;
        if (packageName != null && isAppInstalled(context, packageName)) {
            send.setPackage(packageName);
        } else {
            intent = Intent.createChooser(send, title);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Shares the app's store link in the given app. Returns false, starting nothing, when that
     * app is not installed.
     */
    public static boolean shareApp(Context context, String packageName) {
        if (!isAppInstalled(context, packageName)) {
            return false;
        }
        String link = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, context.getString(com.ufotosoft.share.R.string.share_app_text, link));
        share(context, send, packageName, null);
        return true;
    }
}
