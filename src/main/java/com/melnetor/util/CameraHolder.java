package com.melnetor.util;

import android.hardware.Camera;

import com.melnetor.util.camera.CameraProxy;

/**
 * Holds the one open camera of the app. open releases a camera still held, so two screens never
 * hold the device at once; release frees it.
 */
public class CameraHolder {
    private static CameraHolder instance;
    private CameraProxy proxy;

    public static synchronized CameraHolder getInstance() {
        if (instance == null) {
            instance = new CameraHolder();
        }
        return instance;
    }

    public synchronized CameraProxy open(int cameraId) {
        release();
        proxy = new CameraProxy(Camera.open(cameraId));
        return proxy;
    }

    public synchronized void release() {
        if (proxy != null) {
            proxy.release();
            proxy = null;
        }
    }
}
