/*
 * Turns a tap on the preview into one 200 by 200 focus and metering area at full weight and writes
 * it to the camera parameters, while the render view draws the ring at the tap. toCameraArea
 * inverts the driver-to-view transform, so the preview rectangle, orientation and mirror flag must
 * be current before a tap or the area lands in the wrong place. resetFocus undoes focusAt: it
 * clears the ring, drops the areas and prefers continuous-picture focus.
 */
package com.taldetix.autostamper.camera;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;

import com.melnetor.util.camera.CameraProxy;

import java.util.ArrayList;
import java.util.List;

/**
 * Tap to focus: maps a tap on the preview to a camera focus area (driver coordinates -1000..1000,
 * through the display orientation and the front camera's mirror), shows the ring, and puts the
 * camera back to its default focus on reset.
 */
public class FocusController {
    /**
     * Half the side of the focus area in driver units, so the area covers 200 by 200 of the 2000
     * by 2000 range.
     */
    private static final int AREA_HALF = 100;

    private FocusRenderView renderView;
    private final RectF previewRect = new RectF();
    private int displayOrientation = 0;
    private boolean mirror = false;

    public FocusController(Context context) {
    }

    public void setRenderView(FocusRenderView view) {
        renderView = view;
    }

    public void setPreviewRect(RectF rect) {
        previewRect.set(rect);
    }

    public void setDisplayOrientation(int degrees) {
        displayOrientation = degrees;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public boolean isFocusEnabled() {
        return renderView != null;
    }

    /** The focus area for a tap at (x, y) in view coordinates. */
    private Rect toCameraArea(float x, float y) {
        // With no preview rectangle set, the render view's size stands in, or a 1 by 1 rect when
        // there is no view. This keeps the scale nonzero so the matrix can still be inverted.
        RectF view = previewRect.isEmpty()
                ? new RectF(0, 0, renderView != null ? renderView.getWidth() : 1, renderView != null ? renderView.getHeight() : 1)
                : previewRect;
        // Driver to view: mirror, rotate, scale -1000..1000 to the view rect. Inverted here.
        Matrix matrix = new Matrix();
        matrix.setScale(mirror ? -1 : 1, 1);
        matrix.postRotate(displayOrientation);
        matrix.postScale(view.width() / 2000f, view.height() / 2000f);
        matrix.postTranslate(view.centerX(), view.centerY());
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        float[] point = {x, y};
        // Example with a 1080 by 1440 view at the origin, orientation 90 and no mirror: the centre
        // (540, 720) maps to (0, 0), and the top-left corner (0, 0) maps to (-1000, 1000).
        inverse.mapPoints(point);
        // Clamping the centre by AREA_HALF keeps the whole rectangle inside -1000..1000. The
        // corner above gets centre (-900, 900) and area (-1000, 800, -800, 1000).
        int cx = clamp((int) point[0], -1000 + AREA_HALF, 1000 - AREA_HALF);
        int cy = clamp((int) point[1], -1000 + AREA_HALF, 1000 - AREA_HALF);
        return new Rect(cx - AREA_HALF, cy - AREA_HALF, cx + AREA_HALF, cy + AREA_HALF);
    }

    public void focusAt(CameraProxy camera, float x, float y) {
        // The ring is drawn before the null check, so a tap with no camera still shows it.
        if (renderView != null) {
            renderView.showFocus(x, y);
        }
        if (camera == null) {
            return;
        }
        Camera.Parameters params = camera.getParameters();
        List<Camera.Area> areas = new ArrayList<Camera.Area>();
        areas.add(new Camera.Area(toCameraArea(x, y), 1000));
        // Each kind of area is set only when the driver reports at least one supported, and the
        // same single-area list serves both kinds.
        if (params.getMaxNumFocusAreas() > 0) {
            params.setFocusAreas(areas);
        }
        if (params.getMaxNumMeteringAreas() > 0) {
            params.setMeteringAreas(areas);
        }
        List<String> modes = params.getSupportedFocusModes();
        // Auto mode is chosen only if offered; otherwise the current focus mode stays.
        if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        // All the changes reach the camera in this one setParameters call.
        camera.setParameters(params);
    }

    public void resetFocus(CameraProxy camera) {
        if (renderView != null) {
            renderView.clear();
        }
        if (camera == null) {
            return;
        }
        Camera.Parameters params = camera.getParameters();
        if (params.getMaxNumFocusAreas() > 0) {
            // Null hands the area choice back to the camera driver.
            params.setFocusAreas(null);
        }
        if (params.getMaxNumMeteringAreas() > 0) {
            params.setMeteringAreas(null);
        }
        List<String> modes = params.getSupportedFocusModes();
        // Continuous-picture is preferred, then auto; a camera offering neither keeps its current
        // mode.
        if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        camera.setParameters(params);
    }

    private static int clamp(int value, int min, int max) {
        return value < min ? min : (value > max ? max : value);
    }
}
