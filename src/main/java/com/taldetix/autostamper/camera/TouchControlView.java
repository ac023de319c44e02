/*
 * Feeds every touch to a GestureDetector whose callbacks call the listener, and records whether a
 * fling or a vertical scroll fired during the gesture. When the finger lifts or the gesture is
 * cancelled, onTouchEnd gets that flag, so the listener can tell a plain tap from a gesture. Taps
 * work whenever a listener is set; flings and scrolls also need setGestureEnabled(true).
 */
package com.taldetix.autostamper.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * The transparent layer over the preview that turns touches into camera gestures: a tap closes the
 * filter panel and focuses (or shoots, with touch capture), a horizontal fling steps the filter,
 * a vertical drag changes the brightness.
 */
public class TouchControlView extends View {

    public interface TouchControlListener {
        void onTouchFocus(float x, float y);

        void onTouchEnd(boolean triggered);

        void toggleFilterPanel();

        void onFilterScroll(int direction);

        void adjustBrightness(float dist, boolean autoReset);
    }

    private TouchControlListener listener;
    private boolean focusEnabled = false;
    private boolean gestureEnabled = false;
    /**
     * True once a fling or vertical scroll has fired in the current gesture; reset on each down.
     */
    private boolean triggered = false;
    private final GestureDetector detector;

    public TouchControlView(Context context) {
        this(context, null);
    }

    public TouchControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down keeps the rest of the gesture coming to this view. Without it,
                // taps, flings and scrolls would not be reported.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (listener != null) {
                    // The panel toggles on every tap; focus follows only after
                    // setFocusEnabled(true).
                    listener.toggleFilterPanel();
                    if (focusEnabled) {
                        listener.onTouchFocus(e.getX(), e.getY());
                    }
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                if (listener == null || !gestureEnabled || e1 == null) {
                    return false;
                }
                float dx = e2.getX() - e1.getX();
                // Only a fling that moves farther across than down counts. A mostly vertical fling
                // returns false and leaves triggered as it was.
                if (Math.abs(dx) > Math.abs(e2.getY() - e1.getY())) {
                    triggered = true;
                    // A fling to the left shows the next filter.
                    listener.onFilterScroll(dx < 0 ? 1 : -1);
                    return true;
                }
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // A zero height would make the brightness fraction infinite, so nothing is
                // adjusted before layout.
                if (listener == null || !gestureEnabled || e1 == null || getHeight() == 0) {
                    return false;
                }
                // Only a drag that moves farther down than across changes brightness. dy is the
                // distance since the previous scroll event and is positive when the finger moves
                // up, so on a 1000-pixel view a 50-pixel upward step passes 0.05.
                if (Math.abs(e2.getY() - e1.getY()) > Math.abs(e2.getX() - e1.getX())) {
                    triggered = true;
                    // Dragging up brightens; a full-height drag spans the whole range.
                    listener.adjustBrightness(dy / getHeight(), true);
                    return true;
                }
                return false;
            }
        });
    }

    public void setTouchControlListener(TouchControlListener listener) {
        this.listener = listener;
    }

    public void setFocusEnabled(boolean enabled) {
        focusEnabled = enabled;
    }

    public void setGestureEnabled(boolean enabled) {
        gestureEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            triggered = false;
        }
        // The detector runs before the up check, so a fling detected on this up sets triggered
        // before onTouchEnd reads it.
        boolean handled = detector.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && listener != null) {
            listener.onTouchEnd(triggered);
        }
        // Falls back to the View's own handling when the detector does not claim the event.
        return handled || super.onTouchEvent(event);
    }
}
