/*
 * Lists every filter from FilterManager as 64 dp square cells. Each cell is bound with whether it
 * is selected and whether its name is among the new filters. The new names arrive as one
 * ';'-joined string, split into a list in the constructor and again in updateNewFilters, which
 * then calls onListUpdated. A click is ignored for lock type 2, and lock type 0 moves the
 * selection through setSelectedIndex. Any other lock type leaves the selection alone but still
 * reaches onFilterSelected, as lock type 0 does.
 */
package com.taldetix.autostamper.viewmode;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.melnetor.filter.Filter;
import com.melnetor.filter.FilterManager;
import com.melnetor.filter.ui.FilterListItemView;
import com.melnetor.filter.ui.FilterListView;
import com.melnetor.util.DensityUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Adapter of the filter list (FilterManager's list of all filters). A tap on a filter that is
 * not a store filter is handed to the listener; a store filter (lock type 2) is not bought and
 * can't be picked.
 */
public class FilterListAdapter extends RecyclerView.Adapter<FilterListAdapter.Holder> {

    public interface FilterSelectListener {
        void onFilterSelected(int filterID, Filter filter);

        void onListUpdated();
    }

    public static class Holder extends RecyclerView.ViewHolder {
        Holder(View itemView) {
            super(itemView);
        }
    }

    private final Activity activity;
    private final List<Filter> filters;
    private final FilterSelectListener listener;
    /**
     * Matched by exact name against each bound filter; for example "a;b" gives the list ["a",
     * "b"].
     */
    private List<String> newFilterNames;
    /**
     * Starts at the first filter; the same index is the filterID passed to the listener.
     */
    private int selectedIndex = 0;
    private final Random random = new Random();

    public FilterListAdapter(Activity activity, String newFilterNames, FilterSelectListener listener,
                             int filterMode, FilterListView listView) {
        this.activity = activity;
        this.listener = listener;
        // Filled once here; getItemCount, getFilterCount, getFilter and getRandomIndex all read
        // this one list.
        this.filters = FilterManager.getAllFilters();
        this.newFilterNames = Arrays.asList(newFilterNames.split(";"));
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        FilterListItemView view = new FilterListItemView(activity);
        int size = DensityUtil.dpToPx(activity, 64f);
        view.setLayoutParams(new RecyclerView.LayoutParams(size, size));
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final int index = position;
        final Filter filter = filters.get(position);
        ((FilterListItemView) holder.itemView).bind(filter, position == selectedIndex,
                newFilterNames.contains(filter.getName()));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (filter.getLockType() == 2) {
                    return;
                }
                // Only a free filter moves the highlight; the listener hears of the click either
                // way.
                if (filter.getLockType() == 0) {
                    setSelectedIndex(index);
                }
                listener.onFilterSelected(index, filter);
            }
        });
    }

    @Override
    public int getItemCount() {
        return filters.size();
    }

    public int getFilterCount() {
        return filters.size();
    }

    public Filter getFilter(int index) {
        return filters.get(index);
    }

    public int getRandomIndex() {
        // Uniform over all filters whatever their lock type; needs a non-empty list, because
        // nextInt requires a positive bound.
        return random.nextInt(filters.size());
    }

    public int getCurrentPosition() {
        return selectedIndex;
    }

    public void setSelectedIndex(int index) {
        int old = selectedIndex;
        selectedIndex = index;
        // Only the old and new cells are rebound; selecting the current index rebinds that one
        // cell twice.
        notifyItemChanged(old);
        notifyItemChanged(index);
    }

    /** names: the new filters' names joined by ';'. */
    public void updateNewFilters(String names) {
        newFilterNames = Arrays.asList(names.split(";"));
        // The adapter sends no change notice itself, so cells already bound keep their old
        // new-marks until they are rebound.
        listener.onListUpdated();
    }
}
