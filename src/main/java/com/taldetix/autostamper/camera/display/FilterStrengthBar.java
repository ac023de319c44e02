/*
 * A vertical bar whose lower part, sized by a strength clamped to 0..1, is drawn opaque white over
 * a translucent track.
 */
package com.taldetix.autostamper.camera.display;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The strength bar at the preview's side: a track filled from the bottom up to the strength
 * (0..1) while it changes.
 */
public class FilterStrengthBar extends View {
    private final Paint track = new Paint();
    private final Paint fill = new Paint();
    private float strength = 0f;

    public FilterStrengthBar(Context context) {
        this(context, null);
    }

    public FilterStrengthBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        track.setColor(Color.argb(90, 255, 255, 255));
        fill.setColor(Color.WHITE);
    }

    public void setStrength(float strength) {
        // Values outside the range are pinned rather than rejected, so -0.2 becomes 0 and 1.5
        // becomes 1.
        this.strength = strength < 0 ? 0 : (strength > 1 ? 1 : strength);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        canvas.drawRect(0, 0, w, h, track);
        // The fill's top edge is the remaining share of the height; for h = 200 and strength 0.3,
        // it starts at y = 140.
        canvas.drawRect(0, h * (1 - strength), w, h, fill);
    }
}
