package com.melnetor.util;

/** Device tiers and camera quirks; an ordinary device has none of the quirks. */
public class DeviceUtil {

    public static boolean isMidRangeOrAbove() {
        return Runtime.getRuntime().availableProcessors() >= 4;
    }

    public static boolean isHighEnd() {
        return Runtime.getRuntime().availableProcessors() >= 8;
    }

    public static boolean needsTorchForFlash() {
        return false;
    }

    public static boolean useOneShotPreview() {
        return false;
    }
}
