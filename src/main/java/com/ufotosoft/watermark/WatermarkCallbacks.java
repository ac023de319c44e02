/*
 * Listener through which the watermark list reports the tapped item and its index.
 */
package com.ufotosoft.watermark;

public class WatermarkCallbacks {

    public interface OnWatermarkSelectedListener {
        void onWatermarkSelected(WatermarkItem item, int position);
    }
}
