/*
 * Builds one square ImageView per WatermarkManager item in the constructor, in list order, so
 * child i is item i. Selection lives only in the children's selected state, which the background
 * selector draws. Nothing here keeps the index, so callers restore it with setCurrentIndex.
 */
package com.ufotosoft.watermark;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.taldetix.autostamper.R;

import java.util.List;

/**
 * The watermark chooser: a row with one entry per WatermarkManager item (so a position here is
 * the same index as in WatermarkManager) and a button that closes the list.
 */
public class WatermarkListView extends LinearLayout {
    private ImageView downButton;
    private LinearLayout itemsLayout;
    private WatermarkCallbacks.OnWatermarkSelectedListener selectedListener;

    public WatermarkListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        inflate(context, R.layout.watermark_list_items, this);
        downButton = (ImageView) findViewById(R.id.watermark_down);
        itemsLayout = (LinearLayout) findViewById(R.id.watermark_items);
        // The pixel size from the dimension resource, used for both sides of each item.
        int size = getResources().getDimensionPixelSize(R.dimen.watermark_item_size);
        final List<WatermarkItem> items = WatermarkManager.getWatermarks();
        for (int i = 0; i < items.size(); i++) {
            final int position = i;
            ImageView itemView = new ImageView(context);
            itemView.setImageResource(items.get(i).iconResId);
            itemView.setBackgroundResource(R.drawable.watermark_item_bg_selector);
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The highlight moves before the listener runs, so the listener already sees
                    // the new item marked.
                    setCurrentIndex(position);
                    if (selectedListener != null) {
                        selectedListener.onWatermarkSelected(items.get(position), position);
                    }
                }
            });
            itemsLayout.addView(itemView, new LayoutParams(size, size));
        }
    }

    /**
     * An index outside 0 to childCount-1, such as -1, clears every item's highlight.
     */
    public void setCurrentIndex(int index) {
        for (int i = 0; i < itemsLayout.getChildCount(); i++) {
            itemsLayout.getChildAt(i).setSelected(i == index);
        }
    }

    public void setDownClickListener(OnClickListener listener) {
        downButton.setOnClickListener(listener);
    }

    public void setOnWatermarkSelectedListener(WatermarkCallbacks.OnWatermarkSelectedListener listener) {
        // Read on each tap, so it may be set after construction; with null, taps only move the
        // highlight.
        selectedListener = listener;
    }
}
