/*
 * Shows one collage template in a list cell, with its thumbnail, a selection background, a
 * download mark and a state text for progress or failure. The thumbnail is loaded through Glide
 * from a URL for online templates, or from the template itself otherwise. The download mark
 * appears only for online templates. bind reloads the image only when given a different template
 * object, so progress or failure text set later stays across rebinds of that same template.
 */
package com.ufotosoft.collage;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.taldetix.autostamper.R;
import com.ufotosoft.template.CollageTemplate;
import com.ufotosoft.template.OnlineTemplate;

/** One template in the strip: its thumbnail, a download mark for online ones, progress or failure. */
public class CollageListItemView extends FrameLayout {

	public interface OnTemplateClickListener {
		void onTemplateClick(CollageTemplate template, CollageListItemView itemView, int index);
	}

	private ImageView thumbView;
	private ImageView downloadView;
	private TextView stateText;
	private CollageTemplate template = null;

	public CollageListItemView(Context context) {
		super(context);
		inflate(context, R.layout.collage_list_item, this);
		thumbView = (ImageView)findViewById(R.id.collage_item_thumb);
		downloadView = (ImageView)findViewById(R.id.collage_item_download);
		stateText = (TextView)findViewById(R.id.collage_item_state);
	}

	/** A view shown again for the same template keeps its progress or failure text. */
	public void bind(CollageTemplate template, boolean selected) {
		// Compared by reference: an equal but distinct template object still reloads the thumbnail
		// and clears the state text.
		if (this.template != template) {
			this.template = template;
			hideProgress();
			// Cancels any Glide load still pending on this view, so an earlier template's
			// thumbnail cannot arrive after the new one.
			Glide.clear(thumbView);
			if (template instanceof OnlineTemplate) {
				Glide.with(getContext()).load(((OnlineTemplate)template).getThumbUrl()).into(thumbView);
			} else {
				thumbView.setImageBitmap(template.getThumb(getContext()));
			}
		}
		// Set on every bind, because a recycled view may last have shown the other kind of
		// template.
		downloadView.setVisibility(template instanceof OnlineTemplate ? View.VISIBLE : View.GONE);
		thumbView.setBackgroundColor(selected ? getResources().getColor(R.color.collage_item_selected) : Color.TRANSPARENT);
	}

	public void showProgress(int progress) {
		stateText.setVisibility(View.VISIBLE);
		// Shows the number with a percent sign, for example 45 gives "45%".
		stateText.setText(progress + "%");
	}

	public void hideProgress() {
		stateText.setVisibility(View.GONE);
	}

	public void showFailure(String info) {
		stateText.setVisibility(View.VISIBLE);
		// Shows a fixed failure string; the info argument is not displayed.
		stateText.setText(R.string.collage_download_failed);
	}
}
