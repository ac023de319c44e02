/*
 * Drives the home activity through Robolectric's create-to-resume setup and checks three things it
 * does: the launch counters it writes, the activity it starts from the camera entry or from a
 * returning result, and the rating dialog. The rating tests seed the seven-day counter and today's
 * flag through likePrefs before setup, because the activity reads them during launch to decide
 * whether to show the dialog. Routing is checked by feeding results in with receiveResult and
 * reading the next started intent.
 */
package com.taldetix.autostamper;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.melnetor.beautycontest.HomePageActivity;
import com.melnetor.share.ShareSettings;
import com.taldetix.autostamper.camera.CameraActivity;
import com.taldetix.autostamper.makeup.MKCameraActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Opens the same private preference file (mode 0) where the activity keeps its seven-day
     * launch count, per-day shown flags and rated flag. Tests seed it before setup and read it
     * afterwards.
     */
    private SharedPreferences likePrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("likeapp20151130", 0);
    }

    /**
     * Sends a down and an up at (1, 1) with one timestamp through dispatchTouchEvent, so the view
     * gets a real touch gesture and not only a direct performClick call.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void startCountsTheLaunchAndTheCameraEntryOpensTheCamera() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // One fresh launch must leave the seven-day counter at 2 while the total count is 1; the
        // test pins both values.
        assertEquals(2, likePrefs().getInt("launchCountIn7days", 0));
        assertEquals(1, home.getSharedPreferences("TotalLaunchCount", 0).getInt("TotalLaunchCount", 0));

        tap(home.findViewById(R.id.home_camera));
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("from_home_to_camera", false));
        assertNull("no rate dialog on the first launch", ShadowDialog.getLatestDialog());
    }

    @Test
    public void routesBackByTobackOrByTheStoredFromType() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(home.findViewById(R.id.home_camera));
        Intent camera = shadowOf(home).getNextStartedActivity();

        // Result code -1 is Activity.RESULT_OK. A toback extra naming another activity makes the
        // home activity start that one.
        Intent result = new Intent().putExtra("toback", HomePageActivity.class.getName());
        shadowOf(home).receiveResult(camera, -1, result);
        Intent contest = shadowOf(home).getNextStartedActivity();
        assertEquals(HomePageActivity.class.getName(), contest.getComponent().getClassName());

        // When toback names the home activity itself, the stored from_type of 17 picks the next
        // screen, here the makeup camera.
        ShareSettings.saveInt("from_type", 17);
        result = new Intent().putExtra("toback", MainActivity.class.getName());
        shadowOf(home).receiveResult(contest, -1, result);
        Intent makeup = shadowOf(home).getNextStartedActivity();
        assertEquals(MKCameraActivity.class.getName(), makeup.getComponent().getClassName());

        // the stored type was used up: the same answer again stays home
        shadowOf(home).receiveResult(makeup, -1, result);
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void rateDialogComesOncePerDayUntilRatedAndLowStarsLeadToFeedback() {
        // Seeding the seven-day counter at 2 before setup makes this launch show the dialog,
        // unlike the fresh launch in the first test.
        likePrefs().edit().putInt("launchCountIn7days", 2).apply();
        Robolectric.buildActivity(MainActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Today's shown flag is keyed by the date in yyyy:MM:dd form. This pattern must match the
        // activity's key or the lookups here miss.
        String today = new SimpleDateFormat("yyyy:MM:dd").format(new Date());
        assertTrue(likePrefs().getBoolean(today, false));

        dialog.findViewById(R.id.tv_rate).performClick();
        assertFalse("no star yet: the button does nothing", likePrefs().getBoolean("likeappOk", false));
        // Two stars then rate must mark the app rated and switch the dialog to rl_123_page.
        // Tapping rl_line3 there reveals line3_up, and submit closes the dialog.
        dialog.findViewById(R.id.star2).performClick();
        dialog.findViewById(R.id.tv_rate).performClick();
        assertTrue(likePrefs().getBoolean("likeappOk", false));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.rl_123_page).getVisibility());
        dialog.findViewById(R.id.rl_line3).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.line3_up).getVisibility());
        dialog.findViewById(R.id.tv_page2_submit).performClick();
        assertFalse(dialog.isShowing());

        // reset forgets earlier dialogs, so getLatestDialog below reports only dialogs from the
        // new launches.
        ShadowDialog.reset();
        // Clearing today's flag leaves the rated flag as the only thing that can keep the dialog
        // away.
        likePrefs().edit().putBoolean(today, false).apply();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull("never again once rated", ShadowDialog.getLatestDialog());
        // The reverse case: not rated, but already shown today.
        likePrefs().edit().putBoolean("likeappOk", false).putBoolean(today, true).apply();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull("not twice a day", ShadowDialog.getLatestDialog());
    }

    @Test
    public void highStarsOpenTheMarketPageWhenOnline() {
        // Five stars then rate must open a VIEW intent on the market details URI for this package
        // and close the dialog.
        likePrefs().edit().putInt("launchCountIn7days", 5).apply();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.star5).performClick();
        dialog.findViewById(R.id.tv_rate).performClick();
        Intent market = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=" + home.getPackageName(), market.getDataString());
        assertFalse(dialog.isShowing());
    }
}
