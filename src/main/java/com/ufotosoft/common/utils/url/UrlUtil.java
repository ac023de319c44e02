package com.ufotosoft.common.utils.url;

import android.content.Context;
import android.text.TextUtils;

import com.taldetix.autostamper.R;

public class UrlUtil {

    /**
     * The full url of an image that the server names: absolute urls, files and paths stay as they
     * are; a relative name is resolved against the server's base url (string server_url).
     */
    public static String resolveImageUrl(String url, Context context) {
        if (TextUtils.isEmpty(url) || url.startsWith("http") || url.startsWith("file:") || url.startsWith("/")) {
            return url;
        }
        return context.getString(R.string.server_url) + url;
    }
}
