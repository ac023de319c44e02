package com.melnetor.beautycontest;

import com.melnetor.beautycontest.model.infos.CampaignInfo;
import com.melnetor.beautycontest.model.infos.DetailWorkInfo;
import com.melnetor.beautycontest.model.infos.PersonalWorkInfo;

import java.util.List;

/**
 * The contest home screen as RankPresenter reports to it, on the main thread. A failed request
 * reports null.
 */
public interface HomeView {
    void onCampaignInfo(CampaignInfo info);

    void onRankList(List<DetailWorkInfo> works);

    void onPersonalWorks(PersonalWorkInfo works);

    void onWorksDeleted(List<Integer> ids);
}
