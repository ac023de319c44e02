package com.ufotosoft.share.module.sns;

import android.content.Context;

import com.ufotosoft.share.util.ShareUtil;

/**
 * Shares the app's link through the WeChat app.
 */
public class WechatShare {

    public static final String PACKAGE = "com.tencent.mm";

    private static WechatShare instance;
    private final Context context;

    private WechatShare(Context context) {
        this.context = context.getApplicationContext();
    }

    /** One instance for the application; a new application context makes a new one. */
    public static synchronized WechatShare getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new WechatShare(context);
        }
        return instance;
    }

    /** Returns whether the share was started (false when WeChat is not installed). */
    public boolean share() {
        return ShareUtil.shareApp(context, PACKAGE);
    }
}
