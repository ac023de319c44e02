package com.melnetor.beautycontest.model.resp;

import org.json.JSONObject;

/**
 * A server answer that only tells success, with its code when it failed.
 */
public class BooleanResponse {
    private boolean success;
    private int code;

    public BooleanResponse(JSONObject json) {
        success = json.optBoolean("success");
        code = json.optInt("code");
    }

    public boolean isSuccess() {
        return success;
    }

    public int getCode() {
        return code;
    }
}
