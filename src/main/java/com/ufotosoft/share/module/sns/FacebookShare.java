package com.ufotosoft.share.module.sns;

import android.content.Context;

import com.ufotosoft.share.util.ShareUtil;

/**
 * Shares the app's link through the Facebook app.
 */
public class FacebookShare {

    public static final String PACKAGE = "com.facebook.katana";

    /** Returns whether the share was started (false when Facebook is not installed). */
    public static boolean share(Context context) {
        return ShareUtil.shareApp(context, PACKAGE);
    }
}
