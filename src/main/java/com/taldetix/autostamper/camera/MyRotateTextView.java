/*
 * A TextView whose setOrientation rotates it by the negative of the given degrees, with no
 * animation, so a 90-degree device turn becomes a -90 rotation.
 */
package com.taldetix.autostamper.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The countdown digits, turned against the device orientation.
 */
public class MyRotateTextView extends TextView {

    public MyRotateTextView(Context context) {
        super(context);
    }

    public MyRotateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOrientation(int degrees) {
        setRotation(-degrees);
    }
}
