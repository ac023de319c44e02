/*
 * Runs the face-adjust screen, and keeps the face box in bitmap pixels throughout. updateFace
 * takes the box from the engine, and prepareAdjust saves a copy of it for cancel. Each touch on
 * the preview maps the point through the inverse image matrix and recentres the box there.
 * showPoint maps the box centre forward again to place the marker over the preview. Confirm shows
 * the top bar, writes a copy of the box into the engine as a new FaceInfo, then calls the
 * listener; cancel only restores the saved box. The help overlay shows while a stored flag is
 * true, and tapping it clears the flag for good.
 */
package com.taldetix.autostamper.makeup.widget;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.taldetix.autostamper.AppConfig;
import com.taldetix.autostamper.R;
import com.taldetix.autostamper.makeup.MakeupActivity;
import com.thundersoft.hz.selfportrait.detect.FaceInfo;
import com.ufotosoft.engine.MakeUpEngine;

/**
 * The adjust mode of the makeup editor: the picture with a marker on the face, which the user
 * moves by tapping where the face is; confirm hands the moved face to the engine, cancel keeps
 * the one before. A help overlay shows the first time, a tip each time.
 */
public class MakeupFaceEditor {

    public interface OnFaceEditorActionListener {
        void onConfirm();
    }

    public ImageView previewView;
    public View helpView;
    public View tipView;
    private final View pointView;
    private final MakeUpEngine engine;
    private Bitmap bitmap;
    /**
     * After updateFace this is the same Rect object as the engine's FaceInfo.face, so moveFace's
     * offsetTo changes that object directly.
     */
    private Rect face;
    private Rect faceBefore;

    public MakeupFaceEditor(final MakeupActivity activity, MakeUpEngine engine, final OnFaceEditorActionListener listener) {
        this.engine = engine;
        previewView = (ImageView) activity.findViewById(R.id.adjust_preview);
        helpView = activity.findViewById(R.id.adjust_help);
        tipView = activity.findViewById(R.id.adjust_tip);
        pointView = activity.findViewById(R.id.adjust_point);
        helpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConfig.getInstance().putBoolean("key_makeup_help_view", false);
                helpView.setVisibility(View.GONE);
            }
        });
        previewView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                tipView.setVisibility(View.GONE);
                moveFace(event.getX(), event.getY());
                // Returning true keeps the rest of the gesture coming here, so the box follows
                // every move event and not only the first touch.
                return true;
            }
        });
        activity.findViewById(R.id.adjust_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelAdjust();
                activity.showTopBar();
            }
        });
        activity.findViewById(R.id.adjust_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showTopBar();
                if (face != null) {
                    MakeupFaceEditor.this.engine.setFaceInfo(new FaceInfo(new Rect(face)));
                }
                listener.onConfirm();
            }
        });
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        previewView.setImageBitmap(bitmap);
    }

    /** Takes the face that the engine holds now. */
    public void updateFace() {
        FaceInfo info = engine.getFaceInfo();
        face = info == null ? null : info.face;
    }

    public void prepareAdjust() {
        // A copy is taken because moveFace shifts face in place; cancelAdjust puts this copy back.
        faceBefore = face == null ? null : new Rect(face);
        helpView.setVisibility(AppConfig.getInstance().getBoolean("key_makeup_help_view") ? View.VISIBLE : View.GONE);
        tipView.setVisibility(View.VISIBLE);
    }

    /** Places the marker, once the preview is laid out. */
    public void startAdjust() {
        showPoint();
    }

    public void cancelAdjust() {
        face = faceBefore;
    }

    public void release() {
        bitmap = null;
        previewView.setImageBitmap(null);
    }

    /** Centres the face (a box of half the picture's smaller side when none is known) on the tapped point. */
    private void moveFace(float x, float y) {
        if (bitmap == null) {
            return;
        }
        // The touch is in view coordinates; taking off the padding and applying the inverted image
        // matrix gives bitmap pixels.
        float[] p = {x - previewView.getPaddingLeft(), y - previewView.getPaddingTop()};
        Matrix inverse = new Matrix();
        previewView.getImageMatrix().invert(inverse);
        inverse.mapPoints(p);
        if (face == null) {
            // Example: a 1200x800 picture with no face yet gets a 400x400 box, which is then
            // centred on the tap.
            int size = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2;
            face = new Rect(0, 0, size, size);
        }
        // offsetTo keeps the size and moves only the corner; a 400x400 box tapped at (100, 50)
        // gets left -100 and top -150.
        face.offsetTo((int) p[0] - face.width() / 2, (int) p[1] - face.height() / 2);
        showPoint();
    }

    private void showPoint() {
        if (face == null) {
            pointView.setVisibility(View.GONE);
            return;
        }
        float[] p = {face.exactCenterX(), face.exactCenterY()};
        previewView.getImageMatrix().mapPoints(p);
        // Reverses moveFace's mapping: the image matrix and padding place the centre inside the
        // preview, and the preview's left and top move it into the parent. Half the marker's size
        // is subtracted so the marker's own centre lands on the face centre.
        pointView.setTranslationX(previewView.getLeft() + previewView.getPaddingLeft() + p[0] - pointView.getWidth() / 2f);
        pointView.setTranslationY(previewView.getTop() + previewView.getPaddingTop() + p[1] - pointView.getHeight() / 2f);
        pointView.setVisibility(View.VISIBLE);
    }
}
