package com.melnetor.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Saves photos in the app's folder and adds them to the MediaStore. */
public class StorageUtil {

    public static final String DIRECTORY = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DCIM).getAbsolutePath() + "/Camera";

    /** Makes the folder; false when it cannot be made. */
    public static boolean prepare() {
        File dir = new File(DIRECTORY);
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * Writes the JPEG to path (when given; otherwise the file is already there) and inserts it into
     * the MediaStore: by its path up to Android 9, as a copy in DCIM/Camera from Android 10 on, where
     * the store keeps the files itself. Returns the new uri.
     */
    public static Uri addImage(ContentResolver resolver, String path, long dateTaken, Location location,
                               byte[] jpeg, int width, int height) throws IOException {
        if (jpeg != null && !CommonUtil.saveToFile(jpeg, path)) {
            throw new IOException("cannot write " + path);
        }
        File file = new File(path);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.TITLE, file.getName().replace(".jpg", ""));
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, dateTaken);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
        if (width > 0 && height > 0) {
            values.put(MediaStore.Images.ImageColumns.WIDTH, width);
            values.put(MediaStore.Images.ImageColumns.HEIGHT, height);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.ImageColumns.DATA, path);
            values.put(MediaStore.Images.ImageColumns.SIZE, file.length());
            if (location != null) {
                values.put(MediaStore.Images.ImageColumns.LATITUDE, location.getLatitude());
                values.put(MediaStore.Images.ImageColumns.LONGITUDE, location.getLongitude());
            }
            return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/Camera");
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri != null) {
            InputStream in = new FileInputStream(file);
            OutputStream out = resolver.openOutputStream(uri);
            try {
                out.write(CommonUtil.readBytes(in));
            } finally {
                in.close();
                out.close();
            }
        }
        return uri;
    }
}
