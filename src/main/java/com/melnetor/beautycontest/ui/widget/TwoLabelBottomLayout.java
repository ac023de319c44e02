package com.melnetor.beautycontest.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The contest home's bottom bar: two buttons (vote, join) that report like TwoLabelLayout's
 * labels, and can be switched off together.
 */
public class TwoLabelBottomLayout extends TwoLabelLayout {

    public TwoLabelBottomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBtnEnable(boolean enable) {
        for (int i = 0; i < 2; i++) {
            getChildAt(i).setEnabled(enable);
        }
    }
}
