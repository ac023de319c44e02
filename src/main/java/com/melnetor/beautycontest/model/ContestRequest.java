/*
 * Builds and runs the HTTP calls to the contest server and supplies the device id the calls carry.
 * query makes the url-encoded text, and send joins it to the server_url resource. send then starts
 * a thread that runs fetch and posts the parsed JSON, or null, back through a main-looper Handler.
 * The only stored state is the device id in the "beautycontest" preferences.
 */
package com.melnetor.beautycontest.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import com.melnetor.util.CommonUtil;
import com.taldetix.autostamper.R;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

/**
 * One call to the contest server (base url: the server_url resource), made on its own thread;
 * the JSON answer, or null on any failure, is handed to the callback on the main thread.
 */
public class ContestRequest {

    public interface Callback {
        void onResult(JSONObject json);
    }

    /** The platform's device id, kept in preferences the first time it is asked for. */
    public static synchronized String getDeviceId(Context context) {
        // The method is synchronized, so two first calls at once cannot each store a different id;
        // a random UUID is used only when the platform gives an empty id.
        SharedPreferences prefs = context.getSharedPreferences("beautycontest", Context.MODE_PRIVATE);
        String id = prefs.getString("device_id", null);
        if (id == null) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (TextUtils.isEmpty(id)) {
                id = UUID.randomUUID().toString();
            }
            prefs.edit().putString("device_id", id).apply();
        }
        return id;
    }

    /** "a", "1", "b", "x y" gives "a=1&b=x+y". */
    public static String query(String... pairs) {
        StringBuilder sb = new StringBuilder();
        try {
            // Only values are encoded, keys go in as given; an odd last argument has no value and
            // is dropped, so "a", "1", "b" gives "a=1".
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                sb.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
            }
        } catch (java.io.UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    /** GET when body is null, else POST of body with the given content type. */
    public static void send(Context context, String pathAndQuery, final String type, final byte[] body, final Callback callback) {
        final String url = context.getString(R.string.server_url) + pathAndQuery;
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject json = null;
                try {
                    // Every failure ends here as a null result: a network error, a status other
                    // than 200, or an answer that is not a JSON object.
                    json = new JSONObject(fetch(url, type, body));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final JSONObject result = json;
                // The callback runs on the main thread, so it can touch views directly.
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        }).start();
    }

    private static String fetch(String url, String type, byte[] body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(20000);
        try {
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", type);
                // The body length is known up front, so it is streamed with that length instead of
                // being buffered first.
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new java.io.IOException("HTTP " + conn.getResponseCode() + " for " + url);
            }
            InputStream in = conn.getInputStream();
            byte[] bytes = CommonUtil.readBytes(in);
            in.close();
            return new String(bytes, "UTF-8");
        } finally {
            // This runs on success and on every throw, so the connection is released in each case.
            conn.disconnect();
        }
    }
}
