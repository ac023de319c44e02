/*
 * Measures named sections with elapsed real time: start records a time per name, and stop logs it
 * and removes it, so each start logs at most once and a stop without a start logs nothing.
 * Starting the same name twice keeps only the later time.
 */
package com.melnetor.util;

import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/** Times named sections and writes them to the log. */
public class PerfTrace {

    private static final String TAG = "PerfTrace";
    private static final Map<String, Long> starts = new HashMap<String, Long>();

    public static synchronized void start(String name) {
        starts.put(name, SystemClock.elapsedRealtime());
    }

    public static synchronized void stop(String name) {
        Long start = starts.remove(name);
        if (start != null) {
            Log.d(TAG, name + ": " + (SystemClock.elapsedRealtime() - start) + " ms");
        }
    }

    public static void log(String tag, String format, Object... args) {
        Log.d(TAG, tag + ": " + String.format(format, args));
    }
}
