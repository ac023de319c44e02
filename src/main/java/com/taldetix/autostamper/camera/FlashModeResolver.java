package com.taldetix.autostamper.camera;

import android.hardware.Camera;

import java.util.List;

/**
 * The flash modes a camera offers; null when it has no flash.
 */
public class FlashModeResolver {

    public List<String> getSupportedFlashModes(Camera.Parameters params) {
        if (params == null) {
            return null;
        }
        return params.getSupportedFlashModes();
    }
}
