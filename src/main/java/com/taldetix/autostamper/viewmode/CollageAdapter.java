/*
 * Shows a list of CollageConfig frames as square CollageListItemView cells and keeps one selected
 * position. Every cell click and any outside call go through selectPosition. It drops out-of-range
 * positions and sends a locked frame to onLockedCollageClick without moving the selection.
 * Otherwise it stores the position, redraws the whole list and calls onCollageClick. selectPath
 * finds a position by path suffix and goes the same way, and setBackgroundColor only works once
 * the adapter is attached to its RecyclerView.
 */
package com.taldetix.autostamper.viewmode;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.melnetor.collage.CollageConfig;
import com.melnetor.collage.CollageListItemView;
import com.melnetor.util.DensityUtil;

import java.util.List;

/**
 * Adapter of the camera's collage frame list. A tap (or selectPosition) on a free frame selects it
 * and tells the listener; on a locked frame it only tells the listener.
 */
public class CollageAdapter extends RecyclerView.Adapter<CollageAdapter.Holder> {

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View itemView) {
            super(itemView);
        }
    }

    private final Context context;
    private final List<CollageConfig> collages;
    private final CollageListItemView.OnCollageClickListener listener;
    /**
     * Compared with each bound position to draw the highlight; taken from the constructor as
     * given, with no range check.
     */
    private int selectedPosition;
    /**
     * Set in onAttachedToRecyclerView; null before that, and setBackgroundColor does nothing while
     * it is null.
     */
    private RecyclerView recyclerView;

    public CollageAdapter(Context context, List<CollageConfig> collages, int selectedPosition,
                          CollageListItemView.OnCollageClickListener listener) {
        this.context = context;
        this.collages = collages;
        this.selectedPosition = selectedPosition;
        this.listener = listener;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        CollageListItemView view = new CollageListItemView(context);
        // 56 dp converted to pixels for the current density, used for both width and height.
        int size = DensityUtil.dpToPx(context, 56f);
        view.setLayoutParams(new RecyclerView.LayoutParams(size, size));
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // The click listener keeps the position this cell was bound with; a later rebind replaces
        // the listener with a new position.
        final int index = position;
        ((CollageListItemView) holder.itemView).bind(collages.get(position), position == selectedPosition);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPosition(index);
            }
        });
    }

    @Override
    public int getItemCount() {
        return collages.size();
    }

    public void selectPosition(int position) {
        if (position < 0 || position >= collages.size()) {
            return;
        }
        CollageConfig collage = collages.get(position);
        // Any non-zero lock type counts as locked, so the selection stays where it was.
        if (collage.getLockType() != 0) {
            listener.onLockedCollageClick(collage);
            return;
        }
        selectedPosition = position;
        // Redraws every cell so the old highlight is cleared as well as the new one drawn.
        notifyDataSetChanged();
        listener.onCollageClick(collage);
    }

    /** Selects the frame whose path ends with the given folder name. */
    public void selectPath(String name) {
        // The first frame in list order whose path ends with the name wins; if none matches,
        // nothing changes and the listener is not called.
        for (int i = 0; i < collages.size(); i++) {
            if (collages.get(i).getPath().endsWith(name)) {
                selectPosition(i);
                return;
            }
        }
    }

    /** Background of the list this adapter fills. */
    public void setBackgroundColor(int color) {
        if (recyclerView != null) {
            recyclerView.setBackgroundColor(color);
        }
    }
}
