package com.taldetix.autostamper.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.taldetix.autostamper.R;

/**
 * The short hint over the preview (filter name, level, delay), optionally with a light icon
 * before it.
 */
public class RotateImageTextView extends TextView {

    public RotateImageTextView(Context context) {
        super(context);
    }

    public RotateImageTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTextSizeAndTxt(int textSize, String text) {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        setText(text);
    }

    public void setLightIconVisible(boolean visible) {
        setCompoundDrawablesWithIntrinsicBounds(visible ? R.drawable.hint_light : 0, 0, 0, 0);
    }
}
