/*
 * Draws a pulsing translucent circle while a save runs. startLoading binds the view to a handler
 * and listener and starts a self-reposting frame runnable, which advances a shared phase and
 * redraws. onDraw turns that phase into the circle's radius and alpha. stopLoading must run on the
 * same handler's thread to cancel the pending frame before the view is hidden and the listener is
 * told.
 */
package com.taldetix.autostamper.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

/**
 * The wave shown while a fast selfie is saved. startLoading shows it and animates on the given
 * handler; stopLoading hides it (INVISIBLE) and tells the listener once.
 */
public class WaveView extends View {

    public interface LoadingListener {
        void onLoadingStopped();
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Handler handler;
    private LoadingListener loadingListener;
    /**
     * Animation position in [0, 1); it grows by 0.1 each frame and wraps, so one pulse lasts about
     * ten frames.
     */
    private float phase = 0;

    /**
     * Each run advances the phase, requests a redraw and reposts itself 40 ms later, while a
     * handler is still set.
     */
    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            phase = (phase + 0.1f) % 1f;
            invalidate();
            if (handler != null) {
                handler.postDelayed(this, 40);
            }
        }
    };

    public WaveView(Context context) {
        this(context, null);
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.argb(160, 255, 255, 255));
    }

    /**
     * Rotates the view opposite to the device orientation in degrees, so 90 gives -90 and the wave
     * stays upright on screen.
     */
    public void setOrientation(int orientation) {
        setRotation(-orientation);
    }

    public void startLoading(Handler handler, LoadingListener listener) {
        this.handler = handler;
        this.loadingListener = listener;
        setVisibility(View.VISIBLE);
        // Clearing any queued frame first keeps a repeated start on the same handler from running
        // two frame chains at double speed.
        handler.removeCallbacks(frame);
        handler.post(frame);
    }

    public void stopLoading() {
        if (handler != null) {
            handler.removeCallbacks(frame);
            handler = null;
        }
        setVisibility(View.INVISIBLE);
        // The listener is cleared before it is called, so a second stopLoading does not notify
        // again.
        LoadingListener listener = loadingListener;
        loadingListener = null;
        if (listener != null) {
            listener.onLoadingStopped();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        // The radius runs from a quarter of the shorter side up to nearly half, while alpha falls
        // from 160. For example, at phase 0.5 on a 200×100 view, r = 50 × 0.75 = 37.5 and alpha is
        // 80.
        float r = Math.min(w, h) / 2f * (0.5f + phase / 2f);
        paint.setAlpha((int) (160 * (1 - phase)));
        canvas.drawCircle(w / 2f, h / 2f, r, paint);
    }
}
