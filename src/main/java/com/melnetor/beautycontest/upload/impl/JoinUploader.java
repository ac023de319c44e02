/*
 * Uploads one contest entry: prepare looks up the device id, and upload must follow it because
 * that id goes into the query. upload reads the whole image file and posts it as image/jpeg, with
 * the device and Instagram ids in the url. It then maps the server's answer onto the result
 * callback.
 */
package com.melnetor.beautycontest.upload.impl;

import android.content.Context;

import com.melnetor.beautycontest.model.ContestRequest;
import com.melnetor.beautycontest.model.resp.BooleanResponse;
import com.melnetor.beautycontest.ui.join.callback.UploadResultCallback;
import com.melnetor.beautycontest.upload.UploadCallback;
import com.melnetor.util.CommonUtil;

import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Sends a picture and an Instagram id to the contest server as this device's new work. The
 * server's limit answer (code UPLOAD_LIMIT) becomes onUploadLimitReached.
 */
public class JoinUploader implements UploadCallback {
    /**
     * The failure code by which the server marks the per-device upload limit.
     */
    public static final int UPLOAD_LIMIT = 1001;

    private Context context;
    private UploadResultCallback callback;
    private String deviceId;

    public <V extends Context & UploadResultCallback> JoinUploader(V callback) {
        this.context = callback.getApplicationContext();
        this.callback = callback;
    }

    @Override
    public void prepare() {
        deviceId = ContestRequest.getDeviceId(context);
    }

    @Override
    public void upload(String instagramId, String imagePath) {
        byte[] image;
        try {
            image = readFile(imagePath);
        } catch (IOException e) {
            // An unreadable file is reported right away on the calling thread, and nothing is
            // sent.
            callback.onUploadResult(null);
            return;
        }
        String query = ContestRequest.query("deviceId", deviceId, "insId", instagramId);
        ContestRequest.send(context, "contest/upload?" + query, "image/jpeg", image, new ContestRequest.Callback() {
            @Override
            public void onResult(JSONObject json) {
                BooleanResponse response = json == null ? null : new BooleanResponse(json);
                // Only a failure carrying code 1001 becomes the limit report; success, other
                // failures and a missing answer (null) all go to onUploadResult.
                if (response != null && !response.isSuccess() && response.getCode() == UPLOAD_LIMIT) {
                    callback.onUploadLimitReached();
                } else {
                    callback.onUploadResult(response);
                }
            }
        });
    }

    private static byte[] readFile(String path) throws IOException {
        FileInputStream in = new FileInputStream(path);
        try {
            return CommonUtil.readBytes(in);
        } finally {
            in.close();
        }
    }
}
