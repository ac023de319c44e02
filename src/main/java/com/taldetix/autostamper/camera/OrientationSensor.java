/*
 * Wraps the platform orientation listener. Each reading is rounded to the nearest quarter turn and
 * passed on only when the rounded value changes. enable and disable start and stop the readings.
 */
package com.taldetix.autostamper.camera;

import android.app.Activity;
import android.content.Context;
import android.view.OrientationEventListener;

/**
 * Reports how the device is held, rounded to 0, 90, 180 or 270 degrees, each time that changes.
 * Flat (unknown) readings keep the last value.
 */
public class OrientationSensor {

    public interface Listener {
        void onOrientationChanged(int orientation);
    }

    private Listener listener;
    /**
     * Starts at 0, so the first readings near 0 degrees report nothing.
     */
    private int orientation = 0;
    private final OrientationEventListener eventListener;

    public OrientationSensor(Context context, Activity activity) {
        eventListener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int degrees) {
                if (degrees == ORIENTATION_UNKNOWN) {
                    return;
                }
                // Example: 44 rounds to 0 and 46 to 90, while 330 gives 360, which the modulo
                // folds back to 0.
                int rounded = ((degrees + 45) / 90 * 90) % 360;
                if (rounded != orientation) {
                    orientation = rounded;
                    if (listener != null) {
                        listener.onOrientationChanged(rounded);
                    }
                }
            }
        };
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void enable() {
        eventListener.enable();
    }

    public void disable() {
        eventListener.disable();
    }
}
