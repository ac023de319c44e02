package com.ufotosoft.watermark;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

/**
 * Places a watermark in the bottom-right corner of the visible part of an image.
 */
public class WatermarkLayoutHelper {
    private static final float WIDTH_RATIO = 0.3F;
    private static final float MARGIN_RATIO = 0.03F;

    /**
     * The visible part is the image rect clipped to the list area (the view's height). The
     * watermark takes 30% of its width, keeps the picture's aspect ratio and sits 3% of the width
     * from the right and bottom edges.
     */
    public static Rect computeWatermarkRect(Resources res, WatermarkItem item, Rect imageRect, Rect listRect) {
        Rect area = new Rect(imageRect);
        if (listRect != null && !area.intersect(listRect)) {
            area.set(imageRect);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, item.iconResId, options);
        int width = (int) (area.width() * WIDTH_RATIO);
        int height = options.outWidth > 0 ? width * options.outHeight / options.outWidth : width;
        int margin = (int) (area.width() * MARGIN_RATIO);
        return new Rect(area.right - margin - width, area.bottom - margin - height,
                area.right - margin, area.bottom - margin);
    }
}
