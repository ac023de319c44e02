package com.melnetor.filter;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The filter view of the camera screen (laid out in the camera layout).
 */
public class CameraFilterView extends FilterView {
    public CameraFilterView(Context context) {
        super(context);
    }

    public CameraFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
