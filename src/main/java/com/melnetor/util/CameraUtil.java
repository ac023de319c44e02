package com.melnetor.util;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

import com.melnetor.util.camera.CameraProxy;

/**
 * Camera helpers: opening through CameraHolder, and the preview and JPEG rotations.
 */
public class CameraUtil {

    public static CameraProxy openCamera(Activity activity, int cameraId) {
        return CameraHolder.getInstance().open(cameraId);
    }

    public static int getDisplayRotation(Activity activity) {
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /** Degrees to pass to Camera.setDisplayOrientation for the given display rotation. */
    public static int getDisplayOrientation(int degrees, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    /** JPEG rotation for a device held at orientation degrees (a multiple of 90). */
    public static int getJpegOrientation(int cameraId, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (info.orientation - orientation + 360) % 360;
        }
        return (info.orientation + orientation) % 360;
    }
}
