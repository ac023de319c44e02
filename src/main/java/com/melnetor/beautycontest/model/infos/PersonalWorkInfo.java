/*
 * Parses one page of works from a server answer: the paging totals plus a DetailWorkInfo for each
 * entry of "list".
 */
package com.melnetor.beautycontest.model.infos;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a device's own works, with the paging totals.
 */
public class PersonalWorkInfo {
    /**
     * Both totals are 0 when the answer lacks the key.
     */
    private int totalCount;
    private int totalPage;
    private List<DetailWorkInfo> detailWorksList = new ArrayList<>();

    public PersonalWorkInfo(JSONObject json) {
        totalCount = json.optInt("totalCount");
        totalPage = json.optInt("totalPage");
        JSONArray list = json.optJSONArray("list");
        // When "list" is missing, the list stays empty rather than null, so callers can iterate it
        // at once.
        for (int i = 0; list != null && i < list.length(); i++) {
            detailWorksList.add(new DetailWorkInfo(list.optJSONObject(i)));
        }
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public List<DetailWorkInfo> getDetailWorksList() {
        return detailWorksList;
    }
}
