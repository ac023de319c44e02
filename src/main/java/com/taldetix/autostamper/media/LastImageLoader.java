/*
 * Finds the newest image for the gallery button in two steps. A MediaStore query keeps only the
 * first row's id as a content URI. decodeThumbnail then opens that URI twice, once to read the
 * size and once to decode at a power-of-two sample size. An empty query, an exception or a failed
 * decode gives null.
 */
package com.taldetix.autostamper.media;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.InputStream;

/**
 * Finds the newest image in the MediaStore and decodes a small thumbnail of it for the gallery
 * button. Returns null when there is none or it can't be read.
 */
public class LastImageLoader {
    private static final int THUMB_SIDE = 160;

    public LastImageResult load(Context context, ContentResolver resolver) {
        Uri base = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = null;
        Uri uri = null;
        try {
            cursor = resolver.query(base, new String[]{MediaStore.Images.Media._ID}, null, null,
                    MediaStore.Images.Media.DATE_TAKEN + " DESC, " + MediaStore.Images.Media._ID + " DESC");
            if (cursor != null && cursor.moveToFirst()) {
                uri = ContentUris.withAppendedId(base, cursor.getLong(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (uri == null) {
            return null;
        }
        Bitmap thumb = decodeThumbnail(resolver, uri);
        return thumb == null ? null : new LastImageResult(uri, thumb);
    }

    private Bitmap decodeThumbnail(ContentResolver resolver, Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // The first stream only fills outWidth and outHeight without making a bitmap; it is
            // consumed, so the real decode opens a new one.
            InputStream in = resolver.openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            int sample = 1;
            // Doubles the sample while both sides would still reach THUMB_SIDE after the next
            // halving. Example: 4000x3000 goes through 2, 4 and 8, then stops at 16 because
            // 4000/32 is 125, giving about 250x187.
            while (options.outWidth / (sample * 2) >= THUMB_SIDE && options.outHeight / (sample * 2) >= THUMB_SIDE) {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            in = resolver.openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
