package com.ufotosoft.share.module.sns;

import android.app.Activity;

import com.ufotosoft.share.util.ShareUtil;

/**
 * Shares the app's link through the Twitter app.
 */
public class TwitterShare {

    public static final String PACKAGE = "com.twitter.android";

    private static final TwitterShare instance = new TwitterShare();

    public static TwitterShare getInstance() {
        return instance;
    }

    /** Returns whether the share was started (false when Twitter is not installed). */
    public boolean share(Activity activity) {
        return ShareUtil.shareApp(activity, PACKAGE);
    }
}
