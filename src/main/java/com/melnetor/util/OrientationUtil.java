package com.melnetor.util;

public class OrientationUtil {

    private static final int HYSTERESIS = 5;

    /** Rounds to a multiple of 90, keeping the previous value until the turn passes 50 degrees. */
    public static int roundOrientation(int orientation, int previous) {
        boolean change;
        if (previous == -1) {
            change = true;
        } else {
            int dist = Math.abs(orientation - previous);
            dist = Math.min(dist, 360 - dist);
            change = dist >= 45 + HYSTERESIS;
        }
        if (change) {
            return ((orientation + 45) / 90 * 90) % 360;
        }
        return previous;
    }
}
