/*
 * Stand-in for Firebase Performance's AppStartTrace (no registry serves it here): the app marks
 * its activities' start times through it; this stand-in only writes them to the log.
 */
package com.google.firebase.perf.metrics;

import android.util.Log;

public class AppStartTrace {

    public static void setLauncherActivityOnCreateTime(String activity) {
        Log.d("AppStartTrace", "onCreate " + activity);
    }

    public static void setLauncherActivityOnStartTime(String activity) {
        Log.d("AppStartTrace", "onStart " + activity);
    }

    public static void setLauncherActivityOnResumeTime(String activity) {
        Log.d("AppStartTrace", "onResume " + activity);
    }
}
