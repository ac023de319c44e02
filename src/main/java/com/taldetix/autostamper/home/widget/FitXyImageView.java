/*
 * Resizes the view once, after its first layout, so its height follows the drawable's aspect ratio
 * at the measured width. layout() calls fitDrawableHeight a single time, and the sizeApplied flag
 * stops later layouts from repeating it.
 */
package com.taldetix.autostamper.home.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * 改变imageview 根据比例尺寸
 */
public class FitXyImageView extends ImageView {

	private boolean sizeApplied = false;

	public FitXyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FitXyImageView(Context context) {
		super(context);
	}

	@Override
	public void layout(int l, int t, int r, int b) {
		super.layout(l, t, r, b);
		if (sizeApplied == false) {
			fitDrawableHeight();
		}
	}

	private void fitDrawableHeight() {
		// The flag is set before any check, so a missing drawable or a zero width still uses up
		// the one attempt.
		sizeApplied = true;
		Drawable drawable = getDrawable();
		if (drawable != null) {
			int measuredWidth = getMeasuredWidth();
			if (measuredWidth == 0)
				return;
			int w = drawable.getIntrinsicWidth();
			int h = drawable.getIntrinsicHeight();
			// Example: a measured width of 600 with a 300x200 drawable gives 600 * 200 / 300 =
			// 400.
			int height = measuredWidth * h / w;
			ViewGroup.LayoutParams lp = getLayoutParams();
			if (lp != null) {
				lp.width = measuredWidth;
				lp.height = height;
				setLayoutParams(lp);
			}
		}
	}
}
