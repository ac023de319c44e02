/*
 * Robolectric tests for ShareActivity. open() builds the launch intent the way the pre-editor
 * does, and tap() clicks a view, drains the main looper and reads the "toback" target from the
 * finished screen's result. The tests cover sharing to installed and missing channels, the
 * "from_type" value each button stores in ShareSettings, overlay return codes, the shop round trip
 * under request 4931, relaying under request 23, and how the button row adapts to screen width.
 * Each test opens its own screen, because a tap leaves the screen finishing.
 */
package com.melnetor.share;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melnetor.shop.ShopActivity;
import com.taldetix.autostamper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    /**
     * Set as the intent data, and expected back as EXTRA_STREAM in every share intent.
     */
    static final Uri PHOTO = Uri.parse("content://media/external/images/media/7");
    static final String MAIN = "com.taldetix.autostamper.MainActivity";

    /**
     * Registers a bare package with the shadow package manager, so the share screen counts that
     * channel as installed.
     */
    public static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Opens the share screen as the pre-editor does, with int extras given as name, value pairs. */
    static ShareActivity open(Object... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class);
        intent.setData(PHOTO);
        intent.putExtra("shareImagePath", "/sdcard/DCIM/p.jpg");
        // Extras alternate name, value. An odd count runs past the array, and a non-Integer value
        // fails the cast. With no arguments no entry extra is set.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
        }
        return Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
    }

    /** Taps the view and returns the finished screen's "toback" (null when nothing was returned). */
    static String tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Clicks may post work to the main looper. Idling runs it, so the finish and result are in
        // place before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        return result == null ? null : result.getStringExtra("toback");
    }

    @Test
    public void sharesThePhotoToTheTappedChannelAndRunsTheScrollHintOnce() {
        // Installed before open, so the channel list built while the screen opens sees WhatsApp.
        install("com.whatsapp");
        ShareActivity share = open();
        assertEquals("/sdcard/DCIM/p.jpg", RuntimeEnvironment.getApplication()
                .getSharedPreferences("share_settings", 0).getString("path", null));
        // Advancing two seconds runs the delayed scroll hint. It then stores isScroll = 1 so the
        // hint is not shown again.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals(1, share.getSharedPreferences("share_scroll", 0).getInt("isScroll", 0));
        // the ad stand-in fails: no ad area shows
        assertEquals(View.GONE, share.overlayView.getAdRootView().getVisibility());
        assertEquals(View.GONE, share.findViewById(R.id.ad_splite_area).getVisibility());

        RecyclerView list = share.overlayView.recyclerView;
        // The list must already be laid out for a view holder to exist at this position. Because
        // WhatsApp is installed, the share is sent straight to its package.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();  // WhatsApp, installed
        Intent sent = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals(PHOTO, sent.getParcelableExtra(Intent.EXTRA_STREAM));

        list.findViewHolderForAdapterPosition(0).itemView.performClick();  // Instagram, missing
        // A channel that is not installed falls back to the system chooser, whose inner intent
        // names no package.
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertNull(inner.getPackage());
        assertEquals(PHOTO, inner.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void leftButtonFollowsTheEntryExtrasPrecedence() {
        // When gallery and collage are both set, gallery wins (13). Collage beats browse-image
        // (14), and browse-image alone gives 12. All three still return MainActivity.
        assertEquals(MAIN, tap(open("shareActivityCallFromGallery", 2, "shareActivityCallFromCollage", 3), R.id.ll_left));
        assertEquals(13, ShareSettings.getInt("from_type", 0));
        assertEquals(MAIN, tap(open("shareActivityCallFromCollage", 3, "shareActivityCallFromBrowseimage", 5), R.id.ll_left));
        assertEquals(14, ShareSettings.getInt("from_type", 0));
        assertEquals(MAIN, tap(open("shareActivityCallFromBrowseimage", 5), R.id.ll_left));
        assertEquals(12, ShareSettings.getInt("from_type", 0));
        // Seeds a marker value so the next line can show the camera path writes no from_type.
        ShareSettings.saveInt("from_type", 99);
        assertEquals("com.taldetix.autostamper.camera.CameraActivity", tap(open(), R.id.ll_left));
        assertEquals("the camera leaves from_type alone", 99, ShareSettings.getInt("from_type", 0));
    }

    @Test
    public void otherButtonsReturnTheirTargetsAndBackReturnsNothing() {
        // Each pair is a button id and the from_type it stores before returning MainActivity.
        int[][] cases = {{R.id.ll_right, 12}, {R.id.ll_beautycontest, 18}, {R.id.ll_makeup, 17},
                {R.id.share_camera_image, 15}};
        for (int[] c : cases) {
            assertEquals(MAIN, tap(open(), c[0]));
            assertEquals(c[1], ShareSettings.getInt("from_type", 0));
        }
        ShareActivity share = open();
        // The back button finishes with no result intent at all, so tap() returns null and the
        // result code stays RESULT_CANCELED.
        assertNull(tap(share, R.id.share_back_image));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(share).getResultCode());
    }

    @Test
    public void overlayTapsReturnTheirCodes() {
        int[][] cases = {{R.id.linearlayout_floaticon, 1}, {R.id.share_propaganda_imageview, 4},
                {R.id.linearlayout_invite_ads, 5}};
        for (int[] c : cases) {
            ShareActivity share = open();
            tap(share, c[0]);
            // These views return an int "shareActivityReturnType" instead of a "toback" string.
            assertEquals(c[1], shadowOf(share).getResultIntent().getIntExtra("shareActivityReturnType", -1));
        }
    }

    @Test
    public void galleryEntryHidesTheRightButtonAndDisabledContestHidesItsRow() {
        // Written before open, because the screen reads this flag while it is being created.
        // ll_others is hidden along with the contest row.
        RuntimeEnvironment.getApplication().getSharedPreferences("share_settings", 0).edit()
                .putBoolean("beauty_contest_enabled", false).apply();
        ShareActivity share = open("shareActivityCallFromGallery", 2);
        assertEquals(View.GONE, share.findViewById(R.id.ll_right).getVisibility());
        assertEquals(View.GONE, share.findViewById(R.id.ll_beautycontest).getVisibility());
        assertEquals(View.GONE, share.findViewById(R.id.ll_others).getVisibility());
    }

    @Test
    public void theShopResultClosesWithType5OnlyWithData() {
        ShareActivity share = open();
        share.findViewById(R.id.try_something_new_relativelayout).performClick();
        // The shop is started for a result under request 4931, with shopNewFilterEn set to true.
        ShadowActivity.IntentForResult started = shadowOf(share).getNextStartedActivityForResult();
        assertEquals(ShopActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(4931, started.requestCode);
        assertTrue(started.intent.getBooleanExtra("shopNewFilterEn", false));

        // A cancelled result with null data must leave the screen open.
        share.onActivityResult(4931, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(share.isFinishing());

        // Runs the real ShopActivity with the captured intent. Picking the first filter finishes
        // it with a result, and feeding that back with RESULT_OK closes the share screen with
        // return type 5.
        ShopActivity shop = Robolectric.buildActivity(ShopActivity.class, started.intent).setup().get();
        ListView list = (ListView) shop.findViewById(R.id.shop_filter_list);
        assertEquals("Gold", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        assertTrue(shop.isFinishing());
        share.onActivityResult(4931, Activity.RESULT_OK, shadowOf(shop).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(share.isFinishing());
        assertEquals(5, shadowOf(share).getResultIntent().getIntExtra("shareActivityReturnType", -1));
    }

    @Test
    public void request23PassesOnlyAnotherTargetUp() {
        ShareActivity share = open();
        // A "toback" naming ShareActivity itself is ignored. Any other target is finished with and
        // passed on unchanged.
        share.onActivityResult(23, Activity.RESULT_OK, new Intent().putExtra("toback", ShareActivity.class.getName()));
        assertFalse(share.isFinishing());
        share.onActivityResult(23, Activity.RESULT_OK, new Intent().putExtra("toback", MAIN));
        assertTrue(share.isFinishing());
        assertEquals(MAIN, shadowOf(share).getResultIntent().getStringExtra("toback"));
    }

    @Test
    public void makeupButtonStaysInTheRowWhenItFits() {
        ShareActivity share = open();
        View makeup = share.findViewById(R.id.ll_makeup);
        assertSame(share.findViewById(R.id.rl_centerbtns_layout), makeup.getParent());
        // On the default width, makeup stays inside rl_centerbtns_layout and ll_right keeps the
        // plain dimension as its left margin.
        int margin = share.getResources().getDimensionPixelSize(R.dimen.share_continue_torightofcenter_linearlayout_maginleft);
        assertEquals(margin, ((ViewGroup.MarginLayoutParams) share.findViewById(R.id.ll_right).getLayoutParams()).leftMargin);
    }

    @Test
    @Config(qualifiers = "w200dp")
    public void makeupButtonMovesToItsOwnLineOnANarrowScreen() {
        ShareActivity share = open();
        ViewGroup buttons = (ViewGroup) share.findViewById(R.id.button_layout);
        // At 200dp, makeup is moved into button_layout as its third child, and ll_right's left
        // margin is tripled.
        assertEquals(2, buttons.indexOfChild(share.findViewById(R.id.ll_makeup)));
        int margin = share.getResources().getDimensionPixelSize(R.dimen.share_continue_torightofcenter_linearlayout_maginleft);
        assertEquals(3 * margin, ((ViewGroup.MarginLayoutParams) share.findViewById(R.id.ll_right).getLayoutParams()).leftMargin);
    }
}
