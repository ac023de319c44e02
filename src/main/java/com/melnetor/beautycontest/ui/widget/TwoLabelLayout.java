package com.melnetor.beautycontest.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Two labels side by side, its first two children in the layout. A tap selects a label and tells
 * the listener (this layout's id, the label's index); setSelected only marks one.
 */
public class TwoLabelLayout extends LinearLayout implements View.OnClickListener {

    public interface TwoLabelListener {
        void onLabelChecked(int checkId, int checkIndex);
    }

    private TwoLabelListener checkListener = null;
    private int type = -1;

    public TwoLabelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < 2; i++) {
            getChildAt(i).setOnClickListener(this);
        }
    }

    public void setCheckListener(TwoLabelListener checkListener) {
        this.checkListener = checkListener;
    }

    /** The index of the selected label, -1 before any. */
    public int getType() {
        return type;
    }

    public void setSelected(int index) {
        type = index;
        for (int i = 0; i < 2; i++) {
            getChildAt(i).setSelected(i == index);
        }
    }

    @Override
    public void onClick(View v) {
        int index = indexOfChild(v);
        setSelected(index);
        if (checkListener != null) {
            checkListener.onLabelChecked(getId(), index);
        }
    }
}
