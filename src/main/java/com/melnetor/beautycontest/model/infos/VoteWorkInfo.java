package com.melnetor.beautycontest.model.infos;

import org.json.JSONObject;

/**
 * A work offered for voting: its id, the full url of its image and its owner's Instagram id.
 */
public class VoteWorkInfo {
    private int workId;
    private String imgUrl;
    private String instagramId;

    public VoteWorkInfo(JSONObject json, String imgUrl) {
        workId = json.optInt("workId");
        instagramId = json.optString("insId");
        this.imgUrl = imgUrl;
    }

    public int getWorkId() {
        return workId;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getInstagramId() {
        return instagramId;
    }
}
