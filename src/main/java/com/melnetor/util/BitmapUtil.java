package com.melnetor.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;

import java.io.InputStream;

public class BitmapUtil {

    /** The sample size that brings w x h within maxW x maxH. */
    private static int sampleSize(int w, int h, int maxW, int maxH) {
        int sample = 1;
        while (w / sample > maxW || h / sample > maxH) {
            sample *= 2;
        }
        return sample;
    }

    /** Decodes the file sampled down to fit maxW x maxH; null on failure. */
    public static Bitmap decodeFile(String path, int maxW, int maxH) {
        Rect size = getImageSize(path);
        if (size.isEmpty()) {
            return null;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sampleSize(size.width(), size.height(), maxW, maxH);
        return BitmapFactory.decodeFile(path, opts);
    }

    /** Decodes the JPEG sampled down to fit maxW x maxH, as a mutable bitmap; null on failure. */
    public static Bitmap decodeBytes(byte[] data, int maxW, int maxH) {
        if (data == null) {
            return null;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return null;
        }
        opts.inJustDecodeBounds = false;
        opts.inMutable = true;
        opts.inSampleSize = sampleSize(opts.outWidth, opts.outHeight, maxW, maxH);
        return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
    }

    /** Decodes the image behind the uri like decodeBytes; null on failure. */
    public static Bitmap decodeUri(Uri uri, Context context, int maxW, int maxH) {
        if (uri == null) {
            return null;
        }
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            InputStream in = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, opts);
            in.close();
            if (opts.outWidth <= 0 || opts.outHeight <= 0) {
                return null;
            }
            opts.inJustDecodeBounds = false;
            opts.inMutable = true;
            opts.inSampleSize = sampleSize(opts.outWidth, opts.outHeight, maxW, maxH);
            in = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, opts);
            in.close();
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The bounds of an image file; empty when it cannot be read. */
    public static Rect getImageSize(String path) {
        if (path == null) {
            return new Rect();
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return new Rect();
        }
        return new Rect(0, 0, opts.outWidth, opts.outHeight);
    }

    public static Rect getDrawableSize(Resources res, int resId) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, opts);
        return new Rect(0, 0, Math.max(opts.outWidth, 0), Math.max(opts.outHeight, 0));
    }

    /** w x h scaled to fit inside the box, centred in it. */
    public static RectF fitRect(float boxW, float boxH, float w, float h) {
        if (w <= 0 || h <= 0) {
            return new RectF(0, 0, boxW, boxH);
        }
        float scale = Math.min(boxW / w, boxH / h);
        float fw = w * scale;
        float fh = h * scale;
        float left = (boxW - fw) / 2;
        float top = (boxH - fh) / 2;
        return new RectF(left, top, left + fw, top + fh);
    }
}
