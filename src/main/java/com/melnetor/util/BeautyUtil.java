package com.melnetor.util;

/** State of the live beauty effect. */
public class BeautyUtil {

    private static boolean enabled;

    /** Releases the beauty effect; it stays off until enabled again. */
    public static void beautifyUnInit() {
        enabled = false;
    }

    public static void setBeautyEnabled(boolean on) {
        enabled = on;
    }
}
