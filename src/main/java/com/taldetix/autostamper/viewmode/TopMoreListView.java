package com.taldetix.autostamper.viewmode;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The camera's "more" menu: a row of buttons (touch capture, delay, settings, blur, vignette)
 * shown under the top bar.
 */
public class TopMoreListView extends LinearLayout {
    public TopMoreListView(Context context) {
        super(context);
    }

    public TopMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
