/*
 * A touchable button built from an inflated layout that holds a normal image, a pressed overlay, a
 * title and a badge image. The attribute constructor reads the image and title resource ids from
 * the Item styleable. A touch shows the overlay and changes the title color, and a completed press
 * (up, not cancel) calls the registered HomeBtnItemClickListener.
 */
package com.taldetix.autostamper.home.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnetor.faceeditor.R;

public class HomeBtnItem extends FrameLayout {

	private ImageView normalImage;
	public ImageView pressedImage;
	public TextView titleText;
	private ImageView newImage;
	private HomeBtnItemClickListener clickListener;

	public int index = 0;

	public HomeBtnItem(Context context) {
		super(context);
		initViews();
	}

	public HomeBtnItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();

		// Missing attributes default to 0. setText ignores 0, while setImage passes it straight on
		// to setImageResource.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.Item);
		int image = typedArray.getResourceId(R.styleable.Item_image, 0);
		int text = typedArray.getResourceId(R.styleable.Item_title, 0);

		setImage(image);
		setText(text);
		typedArray.recycle();
	}

	private void initViews() {
		inflate(getContext(), com.taldetix.autostamper.R.layout.home_btn_item, this);
		normalImage = (ImageView) findViewById(com.taldetix.autostamper.R.id.main_btn_normal);
		pressedImage = (ImageView) findViewById(com.taldetix.autostamper.R.id.main_btn_pressed);
		titleText = (TextView) findViewById(com.taldetix.autostamper.R.id.main_btn_txt);
		newImage = (ImageView) findViewById(com.taldetix.autostamper.R.id.main_btn_new);
	}

	public void setImage(int image) {
		normalImage.setImageResource(image);
	}

	public void setText(int resId) {
		if (resId != 0) {
			titleText.setText(resId);
		}
	}

	public ImageView getImage() {
		return normalImage;
	}

	public void setClickListener(HomeBtnItemClickListener listener) {
		clickListener = listener;
	}

	/**
	 * The lookup repeats the one in initViews in case newImage is null. A zero id leaves the badge
	 * unchanged, so this method can show the badge but never hides it.
	 */
	public void setNewImage(int image) {
		if (newImage == null) {
			newImage = (ImageView) findViewById(com.taldetix.autostamper.R.id.main_btn_new);
		}
		if (image != 0) {
			newImage.setImageResource(image);
			newImage.setVisibility(View.VISIBLE);
		}
	}

	public ImageView getNewImage() {
		if (newImage == null) {
			newImage = (ImageView) findViewById(com.taldetix.autostamper.R.id.main_btn_new);
		}
		return newImage;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			pressedImage.setVisibility(View.VISIBLE);
			titleText.setTextColor(Color.parseColor("#969696"));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			pressedImage.setVisibility(View.GONE);
			titleText.setTextColor(Color.parseColor("#535353"));
			if ((event.getAction() == MotionEvent.ACTION_UP)
					&& (clickListener != null)) {
				clickListener.onClick();
			}
			break;
		}
		return true;
	}

	public interface HomeBtnItemClickListener {
		public void onClick();
	}
}
