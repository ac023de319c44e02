package com.taldetix.autostamper.camera;

import android.os.Handler;

import com.melnetor.filter.FilterSurface;
import com.melnetor.filter.FilterView;

/**
 * Places the camera preview on screen. Effects are always on here: the filter view draws the
 * frames and reports the display rectangle, so the rectangle listener given to this class is kept
 * but never called. A square-mode change tells the surface listener on the next loop, once the
 * filter view has the new layout.
 */
public class PreviewDisplayManager {
    private final Handler handler;
    private final boolean effectEnabled = true;
    private int previewWidth, previewHeight;
    private int rotation = 0;
    private boolean squareMode = false;
    private FilterView.PreviewDisplayRectDoneListener rectListener;
    private FilterSurface.SurfaceListener surfaceListener;

    public PreviewDisplayManager(SurfaceLayout surfaceLayout, FilterView filterView, Handler handler) {
        this.handler = handler;
    }

    public boolean isEffectEnabled() {
        return effectEnabled;
    }

    public void setPreviewDisplayRectDoneListener(FilterView.PreviewDisplayRectDoneListener listener) {
        rectListener = listener;
    }

    public void setSurfaceListener(FilterSurface.SurfaceListener listener) {
        surfaceListener = listener;
    }

    public void setRotation(int degrees) {
        rotation = degrees % 360;
    }

    public void setPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    public void setSquareMode(boolean square) {
        squareMode = square;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (surfaceListener != null) {
                    surfaceListener.onSurfaceReady();
                }
            }
        });
    }
}
