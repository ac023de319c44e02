/*
 * Fetches a batch of works for this device to vote on and sends single votes, reporting to the
 * listener on the main thread. Each load captures the current generation, and reset bumps it. A
 * callback whose captured value no longer matches returns without reporting anything.
 */
package com.melnetor.beautycontest.presenter.impl;

import android.content.Context;

import com.melnetor.beautycontest.model.ContestRequest;
import com.melnetor.beautycontest.model.infos.VoteWorkInfo;
import com.melnetor.beautycontest.ui.view.callback.VoteListener;
import com.ufotosoft.common.utils.url.UrlUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads batches of other devices' works to vote on and sends the votes. reset drops the answer
 * of any load still running, so only the latest load is reported.
 */
public class VotePresenter {
    private Context context;
    private VoteListener listener;
    private int generation = 0;

    public <V extends Context & VoteListener> VotePresenter(V listener) {
        this.context = listener.getApplicationContext();
        this.listener = listener;
    }

    public void reset() {
        generation++;
    }

    public void loadVoteWorks() {
        // For example, a load starts at generation 0 and reset makes it 1, so that load's answer
        // is dropped, while a load started after the reset is reported.
        final int current = generation;
        listener.onLoadingChanged(true);
        String query = ContestRequest.query("deviceId", ContestRequest.getDeviceId(context));
        ContestRequest.send(context, "contest/votes?" + query, null, null, new ContestRequest.Callback() {
            @Override
            public void onResult(JSONObject json) {
                if (current != generation) {
                    return;
                }
                JSONArray array = json == null ? null : json.optJSONArray("list");
                List<VoteWorkInfo> works = null;
                if (array != null) {
                    works = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.optJSONObject(i);
                        // Each work's image url is resolved here, on the main thread, before its
                        // VoteWorkInfo is built.
                        works.add(new VoteWorkInfo(item, UrlUtil.resolveImageUrl(item.optString("imgUrl"), context)));
                    }
                }
                // Loading is turned off before the list is delivered; a failed request still
                // delivers, with null works.
                listener.onLoadingChanged(false);
                listener.onWorkListLoaded(works);
            }
        });
    }

    public void vote(int workId) {
        // The vote is sent as a form POST; workId 42 gives a body ending in "workId=42".
        String form = ContestRequest.query("deviceId", ContestRequest.getDeviceId(context), "workId", String.valueOf(workId));
        ContestRequest.send(context, "contest/vote", "application/x-www-form-urlencoded", form.getBytes(), new ContestRequest.Callback() {
            @Override
            public void onResult(JSONObject json) {
            }
        });
    }
}
