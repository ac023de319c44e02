package com.melnetor.util;

/** Device tiers and camera quirks; an ordinary device has none of the quirks. */
public class DeviceUtil {

    public static boolean isMidRangeOrAbove() {
        return Runtime.getRuntime().availableProcessors() >= 4;
    }

    public static boolean isHighEnd() {
        return Runtime.getRuntime().availableProcessors() >= 8;
    }

    /** Devices whose front camera lights the face with the screen instead of a flash. */
    public static boolean isSoftFlashDevice() {
        return false;
    }

    public static boolean needsTorchForFlash() {
        return false;
    }

    public static boolean useOneShotPreview() {
        return false;
    }
}
