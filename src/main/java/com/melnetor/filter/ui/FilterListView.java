/*
 * Lays the filters out in a single horizontal row and offers helpers to scroll to an item, redraw
 * every item and report which positions are visible. Each helper works through the one
 * LinearLayoutManager that the constructor creates.
 */
package com.melnetor.filter.ui;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * The horizontal list of filters.
 */
public class FilterListView extends RecyclerView {
    /**
     * Kept so scrolling and visible-position calls reach the horizontal manager without casting
     * getLayoutManager().
     */
    private LinearLayoutManager layoutManager;

    public FilterListView(Context context) {
        this(context, null);
    }

    public FilterListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        setLayoutManager(layoutManager);
    }

    /**
     * Positions outside 0..itemCount-1, or calls with no adapter, are ignored. The item is placed
     * a third of the view's width from the left; in a 900-pixel list it starts at x=300, and
     * before layout, when the width is 0, it starts at the left edge.
     */
    public void scrollToItem(int position) {
        if (getAdapter() != null && position >= 0 && position < getAdapter().getItemCount()) {
            layoutManager.scrollToPositionWithOffset(position, getWidth() / 3);
        }
    }

    public void refresh() {
        if (getAdapter() != null) {
            getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Both visible-position getters return RecyclerView.NO_POSITION (-1) when no item is shown.
     */
    public int getFirstVisibleItemPosition() {
        return layoutManager.findFirstVisibleItemPosition();
    }

    public int getLastVisibleItemPosition() {
        return layoutManager.findLastVisibleItemPosition();
    }
}
