/*
 * Stand-in for the native face-detection and makeup engine. It works on the bitmap it is given:
 * the face is the bounding box of the skin-coloured pixels (none when too few are skin), and the
 * makeup blends the item's colours (config.json in the item's folder) over the eyes, cheeks and
 * lips of that box.
 */
package com.ufotosoft.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import com.taldetix.autostamper.makeup.model.MakeupItem;
import com.thundersoft.hz.selfportrait.detect.FaceInfo;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;

public class MakeUpEngine {
    /** Size of the picture file, for crop rectangles in its pixels. */
    public int originalWidth;
    public int originalHeight;
    /** The picture file's bytes, which crop cuts from. */
    public byte[] imageData;

    private final Context context;
    private int width;
    private int height;
    private int[] original;
    private int[] madeUp;
    private Rect face;

    public MakeUpEngine(Context context) {
        this.context = context;
    }

    public void setImage(Bitmap bitmap) {
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        original = new int[width * height];
        bitmap.getPixels(original, 0, width, 0, 0, width, height);
        madeUp = null;
        face = null;
    }

    public boolean isInitialized() {
        return original != null;
    }

    /** Returns 1 and keeps the face when at least 3% of the pixels are skin-coloured, else 0. */
    public int detectFace(int mode) {
        face = null;
        if (original == null) {
            return 0;
        }
        int count = 0;
        Rect box = new Rect(width, height, 0, 0);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (isSkin(original[y * width + x])) {
                    count++;
                    box.union(x, y);
                }
            }
        }
        if (count * 100 < width * height * 3) {
            return 0;
        }
        box.right++;
        box.bottom++;
        face = box;
        return 1;
    }

    static boolean isSkin(int c) {
        int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
        int spread = Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b));
        return r > 95 && g > 40 && b > 20 && spread > 15 && r - g > 15 && r > b;
    }

    public void resetFaceRect() {
        face = null;
    }

    public FaceInfo getFaceInfo() {
        return face == null ? null : new FaceInfo(new Rect(face));
    }

    /** Takes a face placed by hand. */
    public void setFaceInfo(FaceInfo info) {
        face = new Rect(info.face);
        if (!face.intersect(0, 0, width, height)) {
            face = null;
        }
    }

    /**
     * The part to keep: the largest 3:4 rectangle that fits, centred on the face (or the picture)
     * as far as the edges allow; in the picture file's pixels when it is for crop(), else in the
     * bitmap's.
     */
    public RectF getCropRect(boolean forCrop) {
        if (original == null) {
            return null;
        }
        float cw = width, ch = width * 4f / 3f;
        if (ch > height) {
            ch = height;
            cw = height * 3f / 4f;
        }
        float cx = face != null ? face.exactCenterX() : width / 2f;
        float cy = face != null ? face.exactCenterY() : height / 2f;
        float left = Math.max(0, Math.min(cx - cw / 2, width - cw));
        float top = Math.max(0, Math.min(cy - ch / 2, height - ch));
        RectF rect = new RectF(left, top, left + cw, top + ch);
        if (forCrop && originalWidth > 0 && originalHeight > 0) {
            Matrix m = new Matrix();
            m.setScale(originalWidth / (float) width, originalHeight / (float) height);
            m.mapRect(rect);
        }
        return rect;
    }

    /** Cuts rect out of imageData and returns it as JPEG, or null. */
    public byte[] crop(RectF rect) {
        Bitmap src = imageData == null ? null : BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        if (src == null) {
            return null;
        }
        Rect r = new Rect();
        rect.round(r);
        if (!r.intersect(0, 0, src.getWidth(), src.getHeight())) {
            return null;
        }
        Bitmap part = Bitmap.createBitmap(src, r.left, r.top, r.width(), r.height());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        part.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /** Makes up the picture given to setImage at degree (0..1) and writes it into bitmap. */
    public void applyMakeup(String path, int w, int h, float degree, Bitmap bitmap) {
        JSONObject config = MakeupItem.readConfig(context, path);
        if (original == null || face == null || config == null) {
            return;
        }
        JSONObject colors = config.optJSONObject("colors");
        int[] out = original.clone();
        float fw = face.width(), fh = face.height(), cx = face.exactCenterX();
        for (int side = -1; side <= 1; side += 2) {
            blend(out, colors.optString("eye"), cx + side * 0.2f * fw, face.top + 0.38f * fh, 0.13f * fw, 0.06f * fh, degree);
            blend(out, colors.optString("cheek"), cx + side * 0.25f * fw, face.top + 0.6f * fh, 0.12f * fw, 0.08f * fh, degree);
        }
        blend(out, colors.optString("lip"), cx, face.top + 0.8f * fh, 0.16f * fw, 0.06f * fh, degree);
        madeUp = out;
        showMakeup(bitmap);
    }

    /** Blends colour into the ellipse, strongest at its centre. */
    private void blend(int[] pixels, String colour, float cx, float cy, float rx, float ry, float degree) {
        if (colour.isEmpty() || rx < 1 || ry < 1) {
            return;
        }
        int c = Color.parseColor(colour);
        for (int y = Math.max(0, (int) (cy - ry)); y < Math.min(height, cy + ry); y++) {
            for (int x = Math.max(0, (int) (cx - rx)); x < Math.min(width, cx + rx); x++) {
                float dx = (x - cx) / rx, dy = (y - cy) / ry;
                float a = (1 - dx * dx - dy * dy) * 0.6f * degree;
                if (a > 0) {
                    int p = pixels[y * width + x];
                    pixels[y * width + x] = Color.rgb(mix(Color.red(p), Color.red(c), a),
                            mix(Color.green(p), Color.green(c), a), mix(Color.blue(p), Color.blue(c), a));
                }
            }
        }
    }

    private static int mix(int from, int to, float a) {
        return (int) (from + (to - from) * a);
    }

    public void showOriginal(Bitmap bitmap) {
        show(original, bitmap);
    }

    public void showMakeup(Bitmap bitmap) {
        show(madeUp != null ? madeUp : original, bitmap);
    }

    private void show(int[] pixels, Bitmap bitmap) {
        if (pixels != null && bitmap != null && !bitmap.isRecycled()
                && bitmap.getWidth() == width && bitmap.getHeight() == height) {
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        }
    }

    public void release() {
        original = null;
        madeUp = null;
        face = null;
        imageData = null;
    }
}
