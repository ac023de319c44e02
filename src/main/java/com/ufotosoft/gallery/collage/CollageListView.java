/*
 * Shows collage templates in a horizontal RecyclerView of fixed-width CollageListItemView cells,
 * with an inner adapter reading the templates field. Both a tap and setTemplates end in select.
 * select ignores an out-of-range index, stores the selection and rebinds the on-screen cells so
 * the highlight moves. It then calls onTemplateClick with the template, an item view and the
 * index. release empties the list without calling the listener.
 */
package com.ufotosoft.gallery.collage;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.taldetix.autostamper.R;
import com.ufotosoft.collage.CollageListItemView;
import com.ufotosoft.template.CollageTemplate;

import java.util.ArrayList;
import java.util.List;

/**
 * The horizontal strip of templates. setTemplates shows a list and applies its template at the
 * given index, as a tap on it would; a tap applies the tapped one.
 */
public class CollageListView extends RecyclerView {

	private List<CollageTemplate> templates = new ArrayList<CollageTemplate>();
	/**
	 * Stays -1 until select gets a valid index.
	 */
	private int selectedIndex = -1;
	private CollageListItemView.OnTemplateClickListener listener = null;

	public CollageListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
		setAdapter(new Adapter<ViewHolder>() {
			@Override
			public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				CollageListItemView view = new CollageListItemView(getContext());
				// Width comes from the collage_item_width dimension; height fills the strip.
				view.setLayoutParams(new LayoutParams(getItemWidth(), ViewGroup.LayoutParams.MATCH_PARENT));
				return new ViewHolder(view) {
				};
			}

			@Override
			public void onBindViewHolder(final ViewHolder holder, int position) {
				CollageListItemView view = (CollageListItemView)holder.itemView;
				view.bind(templates.get(position), position == selectedIndex);
				view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Read at click time so it follows any later moves; a NO_POSITION of -1 is
						// dropped by the range check in select.
						select(holder.getAdapterPosition());
					}
				});
			}

			@Override
			public int getItemCount() {
				return templates.size();
			}
		});
	}

	public void setListener(CollageListItemView.OnTemplateClickListener listener) {
		this.listener = listener;
	}

	public void setTemplates(List<CollageTemplate> list, int index) {
		// Copied, so later changes to the caller's list do not reach the strip.
		templates = list == null ? new ArrayList<CollageTemplate>() : new ArrayList<CollageTemplate>(list);
		getAdapter().notifyDataSetChanged();
		// As a result, setTemplates also calls the listener, just as a tap at that index would.
		select(index);
	}

	private void select(int index) {
		if (index < 0 || index >= templates.size()) {
			return;
		}
		selectedIndex = index;
		// Rebinds visible cells directly; each keeps its own template, so bind leaves any progress
		// or failure text in place.
		for (int i = 0; i < getChildCount(); i++) {
			int position = getChildAdapterPosition(getChildAt(i));
			if (position >= 0 && position < templates.size()) {
				((CollageListItemView)getChildAt(i)).bind(templates.get(position), position == selectedIndex);
			}
		}
		View view = getLayoutManager().findViewByPosition(index);
		if (listener != null) {
			// When the cell at the index is off screen, findViewByPosition returns null and the
			// listener gets a new item view that is not in the strip.
			listener.onTemplateClick(templates.get(index), view instanceof CollageListItemView
					? (CollageListItemView)view : new CollageListItemView(getContext()), index);
		}
	}

	public int getItemWidth() {
		return getResources().getDimensionPixelSize(R.dimen.collage_item_width);
	}

	public void release() {
		templates = new ArrayList<CollageTemplate>();
		getAdapter().notifyDataSetChanged();
	}
}
