package com.ufotosoft.watermark;

import com.taldetix.autostamper.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The watermarks offered to the user. The stored watermark index is a position in this list;
 * index 0 is "no watermark".
 */
public class WatermarkManager {
    private static List<WatermarkItem> watermarks;

    public static synchronized List<WatermarkItem> getWatermarks() {
        if (watermarks == null) {
            watermarks = new ArrayList<WatermarkItem>();
            watermarks.add(new WatermarkItem(R.drawable.watermark_none));
            watermarks.add(new WatermarkItem(R.drawable.watermark_1));
            watermarks.add(new WatermarkItem(R.drawable.watermark_2));
            watermarks.add(new WatermarkItem(R.drawable.watermark_3));
        }
        return watermarks;
    }
}
