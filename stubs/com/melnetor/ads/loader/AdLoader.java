/*
 * Stand-in for the ad service's loader: it loads no ad and reports failure to the listener at
 * once, so the ad views stay as laid out.
 */
package com.melnetor.ads.loader;

import android.app.Activity;
import android.view.View;

import com.melnetor.ads.AdManager;

public class AdLoader {

    public static void loadAd(Activity activity, View adRootView, AdManager.AdListener listener) {
        listener.onAdFailed();
    }

    public static void release() {
    }
}
