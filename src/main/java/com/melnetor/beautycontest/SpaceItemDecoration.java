package com.melnetor.beautycontest;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Spacing for a grid: one space between rows (none above the first), and, when splitColumns is
 * set, half a space on each side of every column gap.
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    private int space;
    private boolean splitColumns;

    public SpaceItemDecoration(int space, boolean splitColumns) {
        this.space = space;
        this.splitColumns = splitColumns;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int spanCount = parent.getLayoutManager() instanceof GridLayoutManager
                ? ((GridLayoutManager) parent.getLayoutManager()).getSpanCount() : 1;
        outRect.top = position >= spanCount ? space : 0;
        if (splitColumns && spanCount > 1) {
            int column = position % spanCount;
            outRect.left = column == 0 ? 0 : space / 2;
            outRect.right = column == spanCount - 1 ? 0 : space / 2;
        }
    }
}
