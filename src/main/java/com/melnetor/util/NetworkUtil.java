package com.melnetor.util;

import com.taldetix.autostamper.AppConfig;

/** The network check for callers without a context: AppUtil's check on the app context. */
public class NetworkUtil {

    /** A positive result is kept until a screen resets it with setAvailable(false). */
    private static Boolean available;

    public static boolean isConnected() {
        return AppUtil.isNetworkConnected(AppConfig.getInstance().appContext);
    }

    public static boolean isAvailable() {
        if (!Boolean.TRUE.equals(available)) {
            available = isConnected();
        }
        return available;
    }

    public static void setAvailable(Boolean value) {
        available = value;
    }
}
