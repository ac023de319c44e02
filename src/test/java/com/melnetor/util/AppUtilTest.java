/*
 * Robolectric tests for AppUtil's counters, unlock flags, number formatting and network check.
 * Launches, launch days and captures are counted in the "TotalLaunchCount" preferences file, and
 * the like-prompt counter in its own file. Unlocks are stored per type and notify CollageManager
 * listeners, so collage lists reload. Each test works on the fresh application Robolectric
 * provides, so every counter starts at zero.
 */
package com.melnetor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.melnetor.collage.CollageManager;
import com.taldetix.autostamper.AppConfig;
import com.taldetix.autostamper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppUtilTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs(String name) {
        return context.getSharedPreferences(name, 0);
    }

    @Test
    public void launchCountersCountLaunchesDaysAndCaptures() {
        // Two launches on the same date count two launches but only one day.
        AppUtil.recordTotalLaunch(context);
        AppUtil.recordTotalLaunch(context);
        SharedPreferences p = prefs("TotalLaunchCount");
        assertEquals(2, p.getInt("TotalLaunchCount", 0));
        assertEquals(1, p.getInt("TotalLaunchDayCount", 0));

        // A launch on another calendar date adds a day, even under 24 hours after 23:00 last night.
        Calendar lastNight = Calendar.getInstance();
        // Yesterday at 23:00 puts the last launch on the previous date. If the test runs at 00:30,
        // only an hour and a half has passed, yet a day must still be added.
        lastNight.add(Calendar.DAY_OF_MONTH, -1);
        lastNight.set(Calendar.HOUR_OF_DAY, 23);
        // commit() writes synchronously, so the next call reads the backdated time.
        p.edit().putLong("LastLaunchTime", lastNight.getTimeInMillis()).commit();
        AppUtil.recordTotalLaunch(context);
        assertEquals(3, p.getInt("TotalLaunchCount", 0));
        assertEquals(2, p.getInt("TotalLaunchDayCount", 0));

        // Captures share the preferences file but leave the launch count at 3.
        AppUtil.recordCapture(context);
        AppUtil.recordCapture(context);
        assertEquals(2, p.getInt("TotalCaptureCount", 0));
        assertEquals(3, p.getInt("TotalLaunchCount", 0));

        AppUtil.countLikeLaunch(context);
        // A single call leaves 2 in this separate file, and the test pins that value as it stands.
        assertEquals(2, prefs("likeapp20151130").getInt("launchCountIn7days", 0));
    }

    @Test
    public void unlockFlagsAreStoredPerTypeAndRefreshCollages() {
        // AppConfig is set up before any unlock call in this test.
        AppConfig.getInstance().init(context);
        // A one-element array lets the anonymous listener increment a count that the test then
        // reads, since captured locals must be effectively final.
        final int[] reloads = {0};
        CollageManager.getInstance(context).addListener(new CollageManager.Listener() {
            @Override
            public void onReloadCollages() {
                reloads[0]++;
            }
        });
        assertFalse(AppUtil.isUnlocked(context, 1));
        // With nothing unlocked, applying unlocks fires no reload.
        AppUtil.applyUnlocks(context);
        assertEquals(0, reloads[0]);

        // Storing an unlock fires one reload and marks only that type.
        AppUtil.setUnlocked(context, 1);
        assertTrue(AppUtil.isUnlocked(context, 1));
        assertFalse(AppUtil.isUnlocked(context, 2));
        assertEquals(1, reloads[0]);

        // Once something is unlocked, each apply call reloads again.
        AppUtil.applyUnlocks(context);
        assertEquals(2, reloads[0]);

        AppUtil.setUnlocked(context, 2);
        assertTrue(AppUtil.isUnlocked(context, 2));
        AppUtil.setUnlocked(context, 3);
        // Type 3 is not stored, so it reads as locked after setUnlocked.
        assertFalse(AppUtil.isUnlocked(context, 3));
    }

    @Test
    public void formatCountTruncatesToKAndM() {
        // Counts under 1000 print as is. Larger ones are truncated, not rounded: 1999 → 1.9K and
        // 999999 → 999.9K, not 1.0M. Negative counts, and counts of 1000000000, give an empty
        // string.
        assertEquals("0", AppUtil.formatCount(0));
        assertEquals("999", AppUtil.formatCount(999));
        assertEquals("1.0K", AppUtil.formatCount(1000));
        assertEquals("1.9K", AppUtil.formatCount(1999));
        assertEquals("999.9K", AppUtil.formatCount(999999));
        assertEquals("1.0M", AppUtil.formatCount(1000000));
        assertEquals("1.9M", AppUtil.formatCount(1999999));
        assertEquals("", AppUtil.formatCount(-1));
        assertEquals("", AppUtil.formatCount(1000000000));
    }

    @Test
    public void networkCheckFollowsConnectionAndToastsWhenOffline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric starts with an active connection, so the check passes and no toast is shown.
        assertTrue(AppUtil.checkNetworkWithToast(context));
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        // Every network disconnected: offline.
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            // Both mobile and Wi-Fi are marked disconnected, leaving no connected network.
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, false, NetworkInfo.State.DISCONNECTED));
        }
        assertFalse(AppUtil.isNetworkConnected(context));
        assertFalse(AppUtil.checkNetworkWithToast(context));
        // The offline toast text comes from the sns_msg_network_unavailable string resource.
        assertEquals(context.getString(R.string.sns_msg_network_unavailable), ShadowToast.getTextOfLatestToast());
    }
}
