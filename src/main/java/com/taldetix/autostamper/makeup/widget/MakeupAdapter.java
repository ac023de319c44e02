/*
 * Feeds a RecyclerView with MakeListItemView rows over a private copy of the item list. It keeps
 * two pieces of row state by adapter position: the one selected position, and the set of positions
 * being downloaded. setItems and setSelected redraw the whole list. setDownloading and
 * clearDownloading only change the set, so a caller must refresh the row itself for the change to
 * show. A tap passes the row view, its item and its current position to the listener.
 */
package com.taldetix.autostamper.makeup.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.taldetix.autostamper.makeup.model.MakeupItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The makeup list: one MakeListItemView an item, the selected one marked. */
public class MakeupAdapter extends RecyclerView.Adapter<MakeupAdapter.Holder> {

    public interface OnMakeupItemClickListener {
        void onMakeupItemClick(MakeListItemView itemView, MakeupItem item, int position);
    }

    private final Context context;
    private final OnMakeupItemClickListener listener;
    private List<MakeupItem> items = new ArrayList<MakeupItem>();
    /**
     * Holds positions, not items; an entry stays until clearDownloading, even across setItems.
     */
    private final Set<Integer> downloading = new HashSet<Integer>();
    /**
     * -1 matches no position, so no row shows as selected.
     */
    private int selected = -1;

    public MakeupAdapter(Context context, OnMakeupItemClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** Shows a copy of the list as it is now. */
    public void setItems(List<MakeupItem> items) {
        this.items = new ArrayList<MakeupItem>(items);
        notifyDataSetChanged();
    }

    public void setSelected(int position) {
        selected = position;
        notifyDataSetChanged();
    }

    public void setDownloading(int position) {
        downloading.add(position);
    }

    public void clearDownloading(int position) {
        // Set has no remove(int), so the int is boxed to Integer and the position value itself is
        // removed.
        downloading.remove(position);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(new MakeListItemView(context));
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        holder.view.bind(items.get(position), position == selected, downloading.contains(position));
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than taken from the bind, since the
                // row may have moved since. NO_POSITION, for example while the data is being
                // reset, drops the tap.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    listener.onMakeupItemClick(holder.view, items.get(position), position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final MakeListItemView view;

        Holder(MakeListItemView view) {
            super(view);
            this.view = view;
        }
    }
}
