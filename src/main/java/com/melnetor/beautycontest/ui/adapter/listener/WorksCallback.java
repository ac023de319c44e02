package com.melnetor.beautycontest.ui.adapter.listener;

/**
 * A tap on a work in the rank grid (item 0) or the personal grid (item 1), at its position.
 */
public interface WorksCallback {
    void onWorkClick(Object item, int pos);
}
