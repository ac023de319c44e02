/*
 * A group lists the subfolders of its asset path through FilterManager.folders and makes one
 * FilterItem for each, in sorted name order.
 */
package com.melnetor.filter;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A folder of filters, such as filters/art. Groups are equal by path.
 */
public class FilterGroup {
    private String path;
    private List<FilterItem> items = new ArrayList<FilterItem>();

    public FilterGroup(Context context, String path) {
        this.path = path;
        try {
            // If listing the assets throws, the group keeps the items added before the failure,
            // possibly none.
            for (String name : FilterManager.folders(context, path)) {
                items.add(new FilterItem(context, path + "/" + name));
            }
        } catch (IOException e) {
        }
    }

    public String getPath() {
        return path;
    }

    public List<FilterItem> getItems() {
        return items;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FilterGroup && path.equals(((FilterGroup) o).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
