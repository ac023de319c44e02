/*
 * Forwards each call straight to one android.hardware.Camera, adding only a catch around
 * setPreviewDisplay. The proxy is only as usable as its camera: after release, or after
 * CameraHolder opens another camera, calls on the old proxy reach a released Camera, which throws.
 */
package com.melnetor.util.camera;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * The open camera device as the camera screen uses it: a thin wrapper over
 * {@link android.hardware.Camera} that CameraHolder hands out.
 */
public class CameraProxy {
    private final Camera camera;

    public CameraProxy(Camera camera) {
        this.camera = camera;
    }

    public Camera getCamera() {
        return camera;
    }

    public Camera.Parameters getParameters() {
        return camera.getParameters();
    }

    public void setParameters(Camera.Parameters params) {
        camera.setParameters(params);
    }

    public void setPreviewDisplay(SurfaceHolder holder) {
        try {
            // An IOException here is printed and dropped, so the caller cannot tell that the
            // preview surface was not attached.
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setDisplayOrientation(int degrees) {
        camera.setDisplayOrientation(degrees);
    }

    public void startPreview() {
        camera.startPreview();
    }

    public void stopPreview() {
        camera.stopPreview();
    }

    public void autoFocus(Camera.AutoFocusCallback callback) {
        // The preview must be running; the focus result comes back through the callback.
        camera.autoFocus(callback);
    }

    public void cancelAutoFocus() {
        camera.cancelAutoFocus();
    }

    public void addCallbackBuffer(byte[] buffer) {
        // With setPreviewCallbackWithBuffer, frames are delivered only while queued buffers
        // remain, so each buffer must be added again after its frame is handled.
        camera.addCallbackBuffer(buffer);
    }

    public void setPreviewCallbackWithBuffer(Camera.PreviewCallback callback) {
        camera.setPreviewCallbackWithBuffer(callback);
    }

    public void setOneShotPreviewCallback(Camera.PreviewCallback callback) {
        camera.setOneShotPreviewCallback(callback);
    }

    public void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
        // The preview stops once a picture is taken, so startPreview must be called again before
        // the next shot.
        camera.takePicture(shutter, raw, postview, jpeg);
    }

    public void release() {
        camera.release();
    }
}
