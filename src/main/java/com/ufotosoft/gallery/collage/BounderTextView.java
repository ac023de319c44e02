package com.ufotosoft.gallery.collage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.taldetix.autostamper.R;

/** The border button: each tap steps the collage border 0, 1, 2, 3 and round again. */
public class BounderTextView extends TextView implements View.OnClickListener {

	public interface OnBounderListener {
		void onBounderSelected(int bounder);
	}

	private int bounder = 1;
	private OnBounderListener listener = null;

	public BounderTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
		showBounder();
	}

	public void setListener(OnBounderListener listener) {
		this.listener = listener;
	}

	/** Back to the default border 1, without telling the listener. */
	public void reset() {
		bounder = 1;
		showBounder();
	}

	@Override
	public void onClick(View v) {
		bounder = (bounder + 1) % 4;
		showBounder();
		if (listener != null) {
			listener.onBounderSelected(bounder);
		}
	}

	private void showBounder() {
		setText(getResources().getString(R.string.collage_border, bounder));
	}
}
