/*
 * Saves a camera JPEG straight to the gallery. save reads the filter settings on the calling
 * thread, then a new thread does the decode, transform, encode and store. The thread posts its
 * outcome to the handler, which calls onSaveSucceeded or onSaveFailed there. Both hooks are
 * protected and empty, so reacting to the result takes a subclass.
 */
package com.taldetix.autostamper.setting;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Handler;

import com.melnetor.filter.Filter;
import com.melnetor.filter.FilterView;
import com.melnetor.util.FileNameUtil;
import com.melnetor.util.ExifUtil;
import com.melnetor.util.StorageUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Fast-selfie saving: the shot is turned upright, mirrored like the preview, cropped to the
 * frame's aspect ratio and drawn through the current filter, then stored in the gallery on a
 * worker thread, without the editor. The result is reported on the handler's thread.
 */
public class FastSelfieSaver {
    private static final int MAX_SIDE = 1600;

    private final Activity activity;
    private final Handler handler;
    private final FilterView filterView;

    public FastSelfieSaver(Activity activity, Handler handler, FilterView filterView) {
        this.activity = activity;
        this.handler = handler;
        this.filterView = filterView;
    }

    /** aspect is the frame's width over height; 0 or less keeps the whole photo. */
    public void save(final byte[] jpeg, final float aspect) {
        // Read before the thread starts, so the saved picture uses the settings at the moment of
        // the shot and the view is only touched from the calling thread.
        final Filter filter = filterView.getFilter();
        final float strength = filterView.getStrength();
        final float brightness = filterView.getBrightness();
        final boolean mirror = filterView.isMirror();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean ok = process(jpeg, aspect, filter, strength, brightness, mirror);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ok) {
                            onSaveSucceeded();
                        } else {
                            onSaveFailed();
                        }
                    }
                });
            }
        }, "FastSelfieSaver").start();
    }

    private boolean process(byte[] jpeg, float aspect, Filter filter, float strength, float brightness,
            boolean mirror) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
            options.inSampleSize = 1;
            // Doubles the sample until the longer side fits MAX_SIDE. Example: 4160 wide gives
            // 4160, then 2080, both over 1600, so the sample ends at 4 and the decode is about
            // 1040x780.
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
            if (photo == null) {
                return false;
            }
            Matrix matrix = new Matrix();
            // BitmapFactory does not apply the EXIF orientation, so the rotation is read from the
            // original bytes. Mirroring is post-applied after the rotation, so the flip is
            // horizontal in the upright picture.
            matrix.setRotate(ExifUtil.getOrientation(new ExifInterface(new ByteArrayInputStream(jpeg))));
            if (mirror) {
                matrix.postScale(-1f, 1f);
            }
            photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);
            int width = photo.getWidth(), height = photo.getHeight();
            if (aspect > 0) {
                // A frame wider than the photo keeps the width and cuts the height; otherwise it
                // keeps the height and cuts the width. Example: a 780x1040 photo with aspect 1
                // gives 1 ≥ 0.75, so a 780x780 crop starting at y 130.
                if (aspect >= (float) width / height) {
                    height = Math.round(width / aspect);
                } else {
                    width = Math.round(height * aspect);
                }
                photo = Bitmap.createBitmap(photo, (photo.getWidth() - width) / 2,
                        (photo.getHeight() - height) / 2, width, height);
            }
            if (filter != null) {
                photo = FilterView.render(photo, filter, strength, brightness);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Re-encoded at quality 95. The file name and date come from the save time, not the
            // capture time.
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
            long dateTaken = System.currentTimeMillis();
            String path = FileNameUtil.createFileName(dateTaken);
            StorageUtil.prepare();
            // Success means addImage returned non-null; any exception before that reports failure.
            return StorageUtil.addImage(activity.getContentResolver(), path, dateTaken, null,
                    out.toByteArray(), 0, 0) != null;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    protected void onSaveSucceeded() {
    }

    protected void onSaveFailed() {
    }
}
