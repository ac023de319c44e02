package com.melnetor.analytics;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * The one event facility of the app: plain events, events with parameters, timed spans and a
 * click counter. The analytics service behind it is replaced by android.util.Log: each event is
 * written with its parameters under the tag "Analytics".
 */
public class AnalyticsLogger {

    public static final String TAG = "Analytics";

    private static final Map<String, Long> spans = new HashMap<String, Long>();

    private int clicks;

    public static void init(Context context) {
        Log.i(TAG, "init " + (context != null ? context.getPackageName() : ""));
    }

    public static void logEvent(Context context, String event) {
        Log.i(TAG, event);
    }

    public static void logEvent(Context context, String event, Map<String, String> params) {
        Log.i(TAG, event + " " + params);
    }

    public static void logEvent(Context context, String event, String key, String value) {
        Map<String, String> params = new HashMap<String, String>();
        params.put(key, value);
        logEvent(context, event, params);
    }

    /** Starts a timed span; endTiming logs it with its duration in milliseconds. */
    public static void startTiming(String event) {
        synchronized (spans) {
            spans.put(event, SystemClock.elapsedRealtime());
        }
    }

    public static void endTiming(Context context, String event) {
        Long start;
        synchronized (spans) {
            start = spans.remove(event);
        }
        if (start != null) {
            logEvent(context, event, "duration", String.valueOf(SystemClock.elapsedRealtime() - start));
        }
    }

    /** Counts a click; report logs the clicks counted since the last report. */
    public void count() {
        clicks++;
    }

    public void report(Context context) {
        if (clicks > 0) {
            logEvent(context, "click_count", "count", String.valueOf(clicks));
            clicks = 0;
        }
    }
}
