/*
 * Returns the width that AppConfig.init stored; it is 0 until init has run.
 */
package com.melnetor.util;

import com.taldetix.autostamper.AppConfig;

public class ScreenUtil {

    public static int getScreenWidth() {
        return AppConfig.screenWidth;
    }
}
