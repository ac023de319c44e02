package com.melnetor.filter.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.melnetor.filter.Filter;

/**
 * One filter of the list: its name over a swatch coloured by the filter's colour matrix; a
 * locked filter is dimmed, a new one is marked with "NEW" and the selected one is in bold.
 */
public class FilterListItemView extends TextView {
    public FilterListItemView(Context context) {
        this(context, null);
    }

    public FilterListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setTextSize(11);
    }

    public void bind(Filter filter, boolean selected, boolean isNew) {
        setText(isNew ? filter.getDisplayName() + "\nNEW" : filter.getDisplayName());
        // The swatch is a skin tone passed through the filter's matrix.
        float[] m = filter.getColorMatrix().getArray();
        int[] rgb = new int[3];
        for (int i = 0; i < 3; i++) {
            float v = m[i * 5] * 200 + m[i * 5 + 1] * 150 + m[i * 5 + 2] * 120 + m[i * 5 + 4];
            rgb[i] = (int) Math.max(0, Math.min(255, v));
        }
        setBackgroundColor(Color.rgb(rgb[0], rgb[1], rgb[2]));
        setAlpha(filter.getLockType() != 0 ? 0.4f : 1f);
        setSelected(selected);
        setTypeface(null, selected ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
    }
}
