/*
 * Maps an image's EXIF orientation tag to degrees of rotation; a missing tag, normal orientation
 * and the mirrored or transposed values all give 0.
 */
package com.melnetor.util;

import android.media.ExifInterface;

public class ExifUtil {

    /** The EXIF orientation in degrees. */
    public static int getOrientation(ExifInterface exif) {
        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }
}
