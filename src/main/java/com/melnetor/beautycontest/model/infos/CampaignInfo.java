package com.melnetor.beautycontest.model.infos;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * The running campaign as the contest server describes it; cached whole by the home screen.
 */
public class CampaignInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private int endTime;
    private String winning;
    private String tips;
    private String description;
    private boolean isEnable;
    private String banner;

    public CampaignInfo(JSONObject json) {
        endTime = json.optInt("endTime");
        winning = json.optString("winning");
        tips = json.optString("tips");
        description = json.optString("description");
        isEnable = json.optBoolean("isEnable");
        banner = json.optString("banner");
    }

    /** The end of the campaign, in seconds since the epoch. */
    public int getEndTime() {
        return endTime;
    }

    public String getWinning() {
        return winning;
    }

    public String getTips() {
        return tips;
    }

    public String getDescription() {
        return description;
    }

    public boolean getIsEnable() {
        return isEnable;
    }

    public String getBanner() {
        return banner;
    }
}
