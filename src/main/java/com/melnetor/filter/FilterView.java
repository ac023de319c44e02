/*
 * Camera frames enter through setImage(byte[], int, int), which converts NV21 to ARGB into a
 * reused buffer and bitmap and then posts a redraw. Still images enter through setImage(Bitmap).
 * updateRect fits the frame, turned by rotation, into the view and reports the new place to the
 * preview or image listener, depending on which kind of image is shown. onDraw rebuilds the colour
 * matrix on each draw, so setFilter, setStrength and setBrightness only need to invalidate.
 * freezePreview stops new frames and pauseRender stops drawing.
 */
package com.melnetor.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the original GL filter renderer: a plain View, no GL. It draws the current preview
 * frame (NV21 from setImage) or the image given to it through the selected filter's colour
 * matrix at the set strength and brightness. Beauty, blur, vignette, particles, face rect,
 * watermark and preview rotation are kept as set, for the callers that read them back.
 */
public class FilterView extends View {

    public interface PreviewDisplayRectDoneListener {
        void onPreviewDisplayRectDone(RectF rect);
    }

    public interface OnImageLayoutDoneListener {
        void onImageLayoutDone(RectF rect);
    }

    private Filter filter;
    private float strength = 1f;
    private float brightness = 0.5f;
    private float beauty;
    private float blur;
    private float vignette;
    private float[] particles = new float[0];
    private RectF faceRect;
    private int watermark;
    private int previewRotation;
    private int rotation;
    private boolean mirror;
    private boolean scaleToFit = true;
    private boolean frozen;
    private boolean paused;
    private boolean previewMode;
    private Bitmap frame;
    private int[] argb;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF drawRect = new RectF();
    private PreviewDisplayRectDoneListener previewRectListener;
    private OnImageLayoutDoneListener imageLayoutListener;

    public FilterView(Context context) {
        super(context);
    }

    public FilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The colour matrix for a filter at a strength (0 none, 1 full) and a brightness (0.5 none). */
    public static ColorMatrix buildMatrix(Filter filter, float strength, float brightness) {
        // This starts from the identity matrix and moves each element toward the filter's by
        // strength. Strength 0 keeps the identity and 1 gives the filter's matrix; an element that
        // is 1 in the identity and 0.8 in the filter becomes 0.9 at strength 0.5.
        float[] m = new ColorMatrix().getArray();
        if (filter != null) {
            float[] f = filter.getColorMatrix().getArray();
            for (int i = 0; i < 20; i++) {
                m[i] += (f[i] - m[i]) * strength;
            }
        }
        // Elements 4, 9 and 14 are the offsets of the red, green and blue rows; alpha is left
        // alone. Brightness 1 adds 127.5 to each, 0 subtracts 127.5 and 0.5 adds nothing.
        float offset = (brightness - 0.5f) * 255f;
        m[4] += offset;
        m[9] += offset;
        m[14] += offset;
        return new ColorMatrix(m);
    }

    /** Draws src through the filter into a new bitmap; src is left untouched. */
    public static Bitmap render(Bitmap src, Filter filter, float strength, float brightness) {
        Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
        p.setColorFilter(new ColorMatrixColorFilter(buildMatrix(filter, strength, brightness)));
        new Canvas(out).drawBitmap(src, 0, 0, p);
        return out;
    }

    /** A preview frame in NV21; ignored while the preview is frozen. */
    public void setImage(byte[] nv21, int width, int height) {
        // NV21 holds width*height luma bytes followed by half as many interleaved chroma bytes, so
        // 640x480 needs 460800 bytes. Shorter frames are dropped.
        if (frozen || nv21 == null || nv21.length < width * height * 3 / 2) {
            return;
        }
        // The pixel buffer is reused while the frame size stays the same.
        if (argb == null || argb.length != width * height) {
            argb = new int[width * height];
        }
        for (int y = 0; y < height; y++) {
            // One chroma row serves two luma rows, hence y >> 1.
            int uv = width * height + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                int lum = (nv21[y * width + x] & 0xff) - 16;
                // x & ~1 gives both pixels of a pair the same V/U pair, with V first in NV21. The
                // integer coefficients below are scaled by 1024, which the >> 10 removes.
                int v = (nv21[uv + (x & ~1)] & 0xff) - 128;
                int u = (nv21[uv + (x & ~1) + 1] & 0xff) - 128;
                // Luma below 16 clamps to black before scaling.
                int c = 1192 * Math.max(lum, 0);
                int r = clamp((c + 1634 * v) >> 10);
                int g = clamp((c - 833 * v - 400 * u) >> 10);
                int b = clamp((c + 2066 * u) >> 10);
                argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        // After a still image, frame is the caller's bitmap, so a new one is made instead of
        // writing camera pixels into it.
        if (frame == null || frame.getWidth() != width || frame.getHeight() != height || !previewMode) {
            frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        frame.setPixels(argb, 0, width, 0, 0, width, height);
        previewMode = true;
        // The post runs the layout update and redraw on the view's UI thread after the pixels are
        // in place.
        post(new Runnable() {
            @Override
            public void run() {
                updateRect();
                invalidate();
            }
        });
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }

    /** A still image (the editors' photo), drawn without rotation. */
    public void setImage(Bitmap bitmap) {
        // drawRect is emptied so that updateRect counts the result as a change and reports it to
        // the image listener, even when the size matches.
        frame = bitmap;
        previewMode = false;
        rotation = 0;
        mirror = false;
        drawRect.setEmpty();
        updateRect();
        invalidate();
    }

    /** Where the frame or image is drawn, in view coordinates (empty before layout). */
    public RectF getImageRect() {
        // A copy is returned so callers cannot change drawRect.
        return new RectF(drawRect);
    }

    public Bitmap getImage() {
        return frame;
    }

    /** Works out where the frame is drawn and tells the listener when that place changes. */
    private void updateRect() {
        // Before layout or without an image there is nothing to fit, and drawRect keeps its value.
        if (frame == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // At 90 or 270 degrees the frame's width and height swap on screen.
        boolean sideways = rotation % 180 != 0;
        float w = sideways ? frame.getHeight() : frame.getWidth();
        float h = sideways ? frame.getWidth() : frame.getHeight();
        // Fit shows the whole frame and fill covers the view. For a 1080x1920 view and a 640x480
        // frame at 90 degrees (480x640 upright), fit gives scale 2.25, 1080x1440 with top 240, and
        // fill gives scale 3, 1440x1920 with left -180.
        float scale = scaleToFit ? Math.min(getWidth() / w, getHeight() / h)
                : Math.max(getWidth() / w, getHeight() / h);
        float left = (getWidth() - w * scale) / 2, top = (getHeight() - h * scale) / 2;
        RectF rect = new RectF(left, top, left + w * scale, top + h * scale);
        if (!rect.equals(drawRect)) {
            drawRect.set(rect);
            if (previewMode && previewRectListener != null) {
                previewRectListener.onPreviewDisplayRectDone(new RectF(rect));
            } else if (!previewMode && imageLayoutListener != null) {
                imageLayoutListener.onImageLayoutDone(new RectF(rect));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateRect();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // This catches the rect emptied by onSizeChanged before anything is drawn.
        updateRect();
        if (frame == null || paused || drawRect.isEmpty()) {
            return;
        }
        boolean sideways = rotation % 180 != 0;
        // The scale maps the frame's upright width onto the rect's width.
        float scale = drawRect.width() / (sideways ? frame.getHeight() : frame.getWidth());
        paint.setColorFilter(new ColorMatrixColorFilter(buildMatrix(filter, strength, brightness)));
        canvas.save();
        // The canvas moves to the rect's centre, then rotates, mirrors and scales there, so the
        // bitmap is drawn centred on the origin.
        canvas.translate(drawRect.centerX(), drawRect.centerY());
        canvas.rotate(rotation);
        if (mirror) {
            canvas.scale(-1, 1);
        }
        canvas.scale(scale, scale);
        canvas.drawBitmap(frame, -frame.getWidth() / 2f, -frame.getHeight() / 2f, paint);
        canvas.restore();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Emptying the rect makes the next updateRect report the new place to the listener.
        drawRect.setEmpty();
    }

    public void setFilter(Filter filter, int degree) {
        this.filter = filter;
        invalidate();
    }

    public Filter getFilter() {
        return filter;
    }

    public void setStrength(float strength) {
        this.strength = strength;
        invalidate();
    }

    public float getStrength() {
        return strength;
    }

    public void setBrightness(float brightness) {
        this.brightness = brightness;
        invalidate();
    }

    public float getBrightness() {
        return brightness;
    }

    public void setBeauty(float beauty) {
        this.beauty = beauty;
    }

    public float getBeauty() {
        return beauty;
    }

    public void setBlur(float blur) {
        this.blur = blur;
    }

    public float getBlur() {
        return blur;
    }

    public void setVignette(float vignette) {
        this.vignette = vignette;
    }

    public float getVignette() {
        return vignette;
    }

    public float[] getParticles() {
        return particles;
    }

    public void setFaceRect(RectF faceRect) {
        this.faceRect = faceRect;
    }

    public RectF getFaceRect() {
        return faceRect;
    }

    public void setWatermark(int watermark) {
        this.watermark = watermark;
    }

    public int getWatermark() {
        return watermark;
    }

    public void setPreviewRotation(int previewRotation) {
        this.previewRotation = previewRotation;
    }

    /** Rotation (degrees) and mirroring of the preview frames. */
    public void setRotation(int degrees, boolean front, boolean mirror) {
        this.rotation = degrees;
        this.mirror = mirror;
        // Rotation can swap the frame's on-screen width and height, so the rect is worked out
        // again.
        updateRect();
        invalidate();
    }

    public boolean isMirror() {
        return mirror;
    }

    public void setScaleToFit(boolean scaleToFit) {
        this.scaleToFit = scaleToFit;
        updateRect();
        invalidate();
    }

    public void freezePreview() {
        // Incoming frames are dropped, so the last frame stays on screen.
        frozen = true;
    }

    public void unfreezePreview() {
        frozen = false;
    }

    public void pauseRender() {
        // onDraw draws nothing while paused, but the frame is kept for resumeRender.
        paused = true;
    }

    public void resumeRender() {
        paused = false;
        invalidate();
    }

    /** The drawing surface is ready once the view has been laid out. */
    public boolean isSurfaceReady() {
        return getWidth() > 0 && getHeight() > 0;
    }

    public void setPreviewDisplayRectDoneListener(PreviewDisplayRectDoneListener listener) {
        this.previewRectListener = listener;
    }

    public void setOnImageLayoutDoneListener(OnImageLayoutDoneListener listener) {
        this.imageLayoutListener = listener;
        // Emptying the rect makes updateRect report the current place right away, if an image and
        // a size already exist.
        drawRect.setEmpty();
        updateRect();
    }
}
