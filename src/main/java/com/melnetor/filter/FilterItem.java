package com.melnetor.filter;

import android.content.Context;

/**
 * A filter that belongs to a group folder, such as filters/art/Smoke.
 */
public class FilterItem extends Filter {
    public FilterItem(Context context, String path) {
        super(context, path);
    }
}
