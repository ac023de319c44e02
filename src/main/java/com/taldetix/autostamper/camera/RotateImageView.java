package com.taldetix.autostamper.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An icon that turns against the device orientation so it stays upright while the screen is
 * locked to portrait.
 */
public class RotateImageView extends ImageView {
    private int orientation = 0;

    public RotateImageView(Context context) {
        super(context);
    }

    public RotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOrientation(int degrees, boolean animation) {
        degrees = (degrees % 360 + 360) % 360;
        if (degrees == orientation) {
            return;
        }
        orientation = degrees;
        // Turns the short way: from 0 to 270 is a quarter turn back, not three forward.
        float target = -degrees;
        float current = getRotation();
        while (target - current > 180) target -= 360;
        while (current - target > 180) target += 360;
        if (animation) {
            animate().rotation(target).setDuration(200).start();
        } else {
            setRotation(target);
        }
    }
}
