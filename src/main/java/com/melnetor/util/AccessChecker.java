/*
 * Checks one runtime permission per call. When the permission is missing, it starts the system
 * request and returns false, and the answer arrives later in the activity's
 * onRequestPermissionsResult under REQUEST_CAMERA or REQUEST_STORAGE.
 */
package com.melnetor.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/** Runtime permissions: true when granted, otherwise asks for it and returns false. */
public class AccessChecker {

    public static final int REQUEST_CAMERA = 1;
    public static final int REQUEST_STORAGE = 10;

    private static boolean check(Activity activity, String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // A false return means only "not granted yet", not "denied"; the caller must act again
        // once the request result comes in.
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        return false;
    }

    public static boolean checkCamera(Activity activity) {
        return check(activity, Manifest.permission.CAMERA, REQUEST_CAMERA);
    }

    public static boolean checkStorage(Activity activity) {
        return check(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_STORAGE);
    }
}
