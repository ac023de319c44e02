/*
 * Turns screen requests into contest server calls and feeds the parsed answers back to the home
 * view. loadData fires the campaign and rank requests together, and their answers may arrive in
 * either order. loadPersonalWorks asks for one page of PAGE_SIZE works of this device, and
 * deleteWorks posts ids to delete. Every callback checks view first, so release only has to clear
 * that field.
 */
package com.melnetor.beautycontest.mvp.presenter;

import android.content.Context;
import android.text.TextUtils;

import com.melnetor.beautycontest.HomeView;
import com.melnetor.beautycontest.model.ContestRequest;
import com.melnetor.beautycontest.model.infos.CampaignInfo;
import com.melnetor.beautycontest.model.infos.PersonalWorkInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the contest home's data from the contest server: the campaign, the rank list and this
 * device's works page by page, and deletes the device's works. Nothing is reported after release.
 */
public class RankPresenter {
    public static final int PAGE_SIZE = 10;

    private Context context;
    private HomeView view;

    /**
     * The bound asks for one object that is both a Context and a HomeView; only its application
     * context is kept for requests, while the object itself receives the reports.
     */
    public <V extends Context & HomeView> RankPresenter(V view) {
        this.context = view.getApplicationContext();
        this.view = view;
    }

    public String getDeviceId() {
        return ContestRequest.getDeviceId(context);
    }

    public void loadData() {
        ContestRequest.send(context, "contest/campaign", null, null, new ContestRequest.Callback() {
            @Override
            public void onResult(JSONObject json) {
                if (view != null) {
                    view.onCampaignInfo(json == null ? null : new CampaignInfo(json));
                }
            }
        });
        ContestRequest.send(context, "contest/rank", null, null, new ContestRequest.Callback() {
            @Override
            public void onResult(JSONObject json) {
                if (view != null) {
                    // the rank list comes as a page of works without paging totals
                    view.onRankList(json == null ? null : new PersonalWorkInfo(json).getDetailWorksList());
                }
            }
        });
    }

    public void loadPersonalWorks(int page) {
        // For example, page 2 gives a query ending in "page=2&pageSize=10".
        String query = ContestRequest.query("deviceId", getDeviceId(), "page", String.valueOf(page), "pageSize", String.valueOf(PAGE_SIZE));
        ContestRequest.send(context, "contest/works?" + query, null, null, new ContestRequest.Callback() {
            @Override
            public void onResult(JSONObject json) {
                if (view != null) {
                    view.onPersonalWorks(json == null ? null : new PersonalWorkInfo(json));
                }
            }
        });
    }

    /** Reports the ids that the server deleted, or null when the request failed. */
    public void deleteWorks(List<Integer> ids) {
        // The ids are joined with commas and then encoded as one value, so [3, 7] is sent as
        // "ids=3%2C7" in a form POST body.
        String form = ContestRequest.query("deviceId", getDeviceId(), "ids", TextUtils.join(",", ids));
        ContestRequest.send(context, "contest/delete", "application/x-www-form-urlencoded", form.getBytes(), new ContestRequest.Callback() {
            @Override
            public void onResult(JSONObject json) {
                if (view == null) {
                    return;
                }
                // No answer, a false success flag or an absent "ids" array each report null; an
                // empty array reports an empty list.
                JSONArray deleted = json == null || !json.optBoolean("success") ? null : json.optJSONArray("ids");
                List<Integer> result = null;
                if (deleted != null) {
                    result = new ArrayList<>();
                    for (int i = 0; i < deleted.length(); i++) {
                        result.add(deleted.optInt(i));
                    }
                }
                view.onWorksDeleted(result);
            }
        });
    }

    public void release() {
        view = null;
    }
}
