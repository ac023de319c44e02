package com.melnetor.collage;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * One frame of the camera's collage list: the frame's icon, dimmed while locked, on a light
 * background when selected.
 */
public class CollageListItemView extends ImageView {

    public interface OnCollageClickListener {
        void onCollageClick(CollageConfig item);

        void onLockedCollageClick(CollageConfig item);
    }

    public CollageListItemView(Context context) {
        this(context, null);
    }

    public CollageListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public void bind(CollageConfig collage, boolean selected) {
        setImageBitmap(collage.getIcon());
        setAlpha(collage.getLockType() != 0 ? 0.4f : 1f);
        setSelected(selected);
        setBackgroundColor(selected ? Color.parseColor("#80FFC107") : Color.TRANSPARENT);
    }
}
