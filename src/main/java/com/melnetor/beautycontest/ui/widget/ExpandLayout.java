/*
 * Drives a collapsible text block: the description stays visible, while the winning and tips texts
 * appear only when expanded. The child views are looked up once in onFinishInflate, which also
 * collapses the block, so setText and setDescription work only after inflation. Each tap on the
 * toggle flips expanded through setExpanded.
 */
package com.melnetor.beautycontest.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldetix.autostamper.R;

/**
 * The campaign's description, always shown, and its winning and tips texts, shown when the
 * toggle below them is tapped and hidden again by a second tap. Its children come from the layout:
 * tv_expand_desc, tv_expand_winning, tv_expand_tips, tv_expand_toggle.
 */
public class ExpandLayout extends LinearLayout implements View.OnClickListener {

    public enum TYPE {
        WINNING,
        TIPS
    }

    private TextView descText;
    private TextView winningText;
    private TextView tipsText;
    private TextView toggleText;
    private boolean expanded = false;

    public ExpandLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        descText = (TextView) findViewById(R.id.tv_expand_desc);
        winningText = (TextView) findViewById(R.id.tv_expand_winning);
        tipsText = (TextView) findViewById(R.id.tv_expand_tips);
        toggleText = (TextView) findViewById(R.id.tv_expand_toggle);
        // Only the toggle gets this listener, so onClick needs no check of which view was tapped.
        toggleText.setOnClickListener(this);
        setExpanded(false);
    }

    public void setText(String text, TYPE type) {
        // The type picks both the target view and its title; the text goes on the line below the
        // title.
        TextView view = type == TYPE.WINNING ? winningText : tipsText;
        String title = getResources().getString(type == TYPE.WINNING ? R.string.text_bct_winning_title : R.string.text_bct_tips_title);
        view.setText(title + "\n" + text);
    }

    public void setDescription(String description) {
        descText.setText(description);
    }

    /**
     * Keeps the flag, both texts' visibility and the toggle's label in step; GONE also frees the
     * texts' space when collapsed.
     */
    private void setExpanded(boolean expanded) {
        this.expanded = expanded;
        winningText.setVisibility(expanded ? View.VISIBLE : View.GONE);
        tipsText.setVisibility(expanded ? View.VISIBLE : View.GONE);
        toggleText.setText(expanded ? R.string.text_bct_less : R.string.text_bct_more);
    }

    @Override
    public void onClick(View v) {
        setExpanded(!expanded);
    }
}
