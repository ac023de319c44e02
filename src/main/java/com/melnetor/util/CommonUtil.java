/*
 * Collects small static helpers used across the app: start-up hooks that pass through to
 * AppConfig, a locale check and a ratio check, byte and file I/O, a network-type test, and intents
 * for picking a photo and opening an Instagram profile. The class keeps no state of its own apart
 * from the public faceBitmap field, so its helpers can be called in any order. AppConfig must have
 * a context, set by init here or by App, before its preferences are read.
 */
package com.melnetor.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.text.TextUtilsCompat;
import android.support.v4.view.ViewCompat;
import android.telephony.TelephonyManager;

import com.taldetix.autostamper.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class CommonUtil {

    /**
     * Photo sources for getPickIntent; GALLERY is the only one.
     */
    public enum TYPE {
        GALLERY
    }

    /** The face image that the makeup editor works on; its owner recycles it. */
    public static Bitmap faceBitmap;

    public static void init(Context context) {
        // AppConfig.init returns at once when the same application context is already set, so
        // repeated calls are cheap.
        AppConfig.getInstance().init(context);
    }

    /** Marks this process's launch as counted, so the launch counters run once. */
    public static void onAppLaunch() {
        // Only this in-memory flag changes and nothing is written to preferences, so a new process
        // starts uncounted.
        AppConfig.getInstance().launchCounted = true;
    }

    public static boolean isRtl() {
        // Follows the default locale's script direction, not any view's layout direction, so an
        // Arabic or Hebrew locale gives true.
        return TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == ViewCompat.LAYOUT_DIRECTION_RTL;
    }

    public static boolean isSquareRatio(float ratio) {
        // The 0.01 tolerance absorbs float error from dividing width by height: 1080/1080 = 1.0
        // and 1.005 count as square, but 4/3 ≈ 1.333 does not.
        return Math.abs(ratio - 1f) < 0.01f;
    }

    /** Reads the stream to its end; the caller closes it. */
    public static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        // read returns -1 at the end of the stream, which ends the loop; each chunk of up to 8192
        // bytes is appended.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Writes the bytes to the file, making its folder; false when it cannot. */
    public static boolean saveToFile(byte[] data, String path) {
        // A null data array or a null path reports failure rather than throwing.
        if (data == null || path == null) {
            return false;
        }
        File file = new File(path);
        if (file.getParentFile() != null) {
            // The mkdirs result is not checked; if the folder still does not exist, opening the
            // stream throws and the method returns false.
            file.getParentFile().mkdirs();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(data);
            // The finally block still runs after this return and closes the stream; an error on
            // close is ignored and true stands.
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /** True when the active network is a 2G mobile network. */
    public static boolean is2GNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        // Wi-Fi, other non-mobile types and having no active network all count as not 2G.
        if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return false;
        }
        // Only these five older radio subtypes are treated as 2G; 3G, LTE and unknown subtypes
        // fall through to false.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return true;
            default:
                return false;
        }
    }

    /** The intent that picks one photo from the gallery. */
    public static Intent getPickIntent(TYPE type) {
        return new Intent(Intent.ACTION_PICK).setType("image/*");
    }

    public static void openInstagram(Context context, String id) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/" + id + "/"));
        // Starting an activity from a context that is not an activity, such as the application
        // context, needs FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            // When nothing handles the web intent, the exception is printed and dropped, so
            // callers see no error.
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
