/*
 * Stand-in for the gift-box ad (an ad service, not rebuilt): it loads no ad and takes the
 * failure path at once, hiding the box's view.
 */
package com.taldetix.autostamper.giftbox;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

public class GiftBoxAd {

	public GiftBoxAd(Activity activity, ImageView boxView) {
		if (boxView != null) {
			boxView.setVisibility(View.GONE);
		}
	}

	public void destroy() {
	}
}
