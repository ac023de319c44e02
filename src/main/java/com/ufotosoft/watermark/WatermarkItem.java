package com.ufotosoft.watermark;

/**
 * One watermark: the picture shown on the photo and in the watermark list.
 */
public class WatermarkItem {
    public int iconResId;

    public WatermarkItem(int iconResId) {
        this.iconResId = iconResId;
    }
}
