package com.melnetor.beautycontest.ui.view.callback;

import com.melnetor.beautycontest.model.infos.VoteWorkInfo;

import java.util.List;

/**
 * VotePresenter's reports, on the main thread. A failed load reports null.
 */
public interface VoteListener {
    void onWorkListLoaded(List<VoteWorkInfo> workInfos);

    void onLoadingChanged(boolean loading);
}
