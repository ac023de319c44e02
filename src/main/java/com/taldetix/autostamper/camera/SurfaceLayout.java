/*
 * A FrameLayout that builds one full-size SurfaceView in its constructor and passes surface
 * callbacks on to that view's holder.
 */
package com.taldetix.autostamper.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Hosts the SurfaceView the camera previews into.
 */
public class SurfaceLayout extends FrameLayout {
    private final SurfaceView surfaceView;

    public SurfaceLayout(Context context) {
        this(context, null);
    }

    public SurfaceLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * The surface view exists from construction, so callbacks can be added at any time. Each call
     * adds another callback rather than replacing the earlier ones.
     */
    public void addSurfaceCallback(SurfaceHolder.Callback callback) {
        surfaceView.getHolder().addCallback(callback);
    }
}
