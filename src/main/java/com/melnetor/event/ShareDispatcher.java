package com.melnetor.event;

import android.app.Activity;
import android.content.Intent;

import com.ufotosoft.share.util.ShareUtil;

/**
 * Shares a link to Facebook, WhatsApp (each through its app when installed, otherwise through
 * the system chooser) or to any app the system chooser offers ("more", with the title).
 */
public class ShareDispatcher {

    /** The Facebook and WhatsApp channels are their apps' packages. */
    public static final String CHANNEL_FACEBOOK = "com.facebook.katana";
    public static final String CHANNEL_WHATSAPP = "com.whatsapp";
    public static final String CHANNEL_MORE = "more";

    private static final ShareDispatcher instance = new ShareDispatcher();

    public static ShareDispatcher getInstance() {
        return instance;
    }

    public void share(Activity activity, ShareParams params, String channel) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, params.url);
        if (CHANNEL_MORE.equals(channel)) {
            if (params.title != null) {
                send.putExtra(Intent.EXTRA_SUBJECT, params.title);
            }
            ShareUtil.share(activity, send, null, params.title);
        } else {
            ShareUtil.share(activity, send, channel, null);
        }
    }
}
