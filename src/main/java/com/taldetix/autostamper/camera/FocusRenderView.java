/*
 * Holds one tap point and a showing flag. showFocus and clear set them and invalidate, and onDraw
 * draws a white 36 dp circle only while the flag is set.
 */
package com.taldetix.autostamper.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the focus ring where the user tapped, until it is cleared.
 */
public class FocusRenderView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float focusX, focusY;
    private boolean showing = false;

    public FocusRenderView(Context context) {
        this(context, null);
    }

    public FocusRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        // The stroke is 3 dp scaled by screen density, so it keeps the same physical width on each
        // screen.
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void showFocus(float x, float y) {
        focusX = x;
        focusY = y;
        showing = true;
        invalidate();
    }

    public void clear() {
        // The point is kept; only the flag hides the ring until the next showFocus.
        showing = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (showing) {
            canvas.drawCircle(focusX, focusY, 36 * getResources().getDisplayMetrics().density, paint);
        }
    }
}
