/*
 * Drives CameraActivity under Robolectric with two shadow cameras and granted permissions, and
 * checks its controls: filter selection past locked filters, unlocking a filter by sharing, the
 * beauty-level buttons, the top bar and more menu, collage frames and the filter rotation. Each
 * test starts through open(), which builds the activity and then pumps the main looper until
 * captureState reaches 1, so every check runs against a camera that has finished starting.
 * CameraManager is fetched as a singleton from the application context, so a value it stores, such
 * as the beauty level, is read back by the next activity that open() builds.
 */
package com.taldetix.autostamper.camera;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.melnetor.gallery.GalleryActivity;
import com.melnetor.share.ShareActivityTest;
import com.taldetix.autostamper.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera's controls (CameraControls / BaseViewMode) as CameraActivity builds them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraActivityTest.JpegCamera.class)
public class CameraControlsTest {
    /**
     * Application context used both for the launch intent and for CameraManager.getInstance, so
     * every test talks to the same manager.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Kept so tests can drive lifecycle steps such as pause, resume and destroy on the activity
     * that open() built.
     */
    private ActivityController<CameraActivity> controller;

    @Before
    public void setUp() {
        // Registers camera ids 0 and 1, with facing equal to the id and orientation 90 for id 0
        // and 270 for id 1, so both a back and a front camera exist.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * setup() takes the activity through create, start and resume; the loop then waits for the
     * camera to reach captureState 1 and fails through the assert if it never does.
     */
    private CameraActivity open() throws InterruptedException {
        controller = Robolectric.buildActivity(CameraActivity.class,
                new Intent(app, CameraActivity.class)).setup();
        final CameraActivity activity = controller.get();
        // Each round gives the main looper 10 ms of virtual time and then sleeps 2 ms of real time
        // so work on other threads can move on, for at most 500 rounds.
        for (int i = 0; i < 500 && activity.captureState != 1; i++) {
            idle();
            Thread.sleep(2);
        }
        assertEquals(1, activity.captureState);
        return activity;
    }

    private static void idle() {
        // Runs every task posted to the main looper that falls due within the next 10 ms of
        // virtual time, delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    @Test
    public void filterSelectionSkipsLockedFiltersWrappingAround() throws Exception {
        // List: Origin Warm Cool Mono Vivid Rose(share to unlock) Aurora Smoke Gold(store).
        CameraActivity activity = open();
        CameraControls controls = activity.cameraController;
        // selectFilter(index, step) returns index itself when that filter is usable, and otherwise
        // keeps moving by step and wraps around the list: Rose at 5 is locked, so forward gives 6
        // and backward gives 4, and Gold at 8 forward wraps to Origin at 0.
        assertEquals(6, controls.selectFilter(5, 1));
        assertEquals(4, controls.selectFilter(5, -1));
        assertEquals(0, controls.selectFilter(8, 1));
        // A swipe back from the first filter wraps to the end and skips the store filter.
        activity.onFilterScroll(-1);
        // Stepping back from Origin at 0 wraps to Gold at 8, which is locked, so the selection
        // lands on Smoke at 7, whose strength is expected to be 0.7.
        assertEquals("Smoke", activity.filterView.getFilter().getName());
        assertEquals(0.7f, activity.filterView.getStrength(), 0.001f);
    }

    @Test
    public void sharingUnlocksTheLockedFilterOnNextResume() throws Exception {
        CameraActivity activity = open();
        CameraControls controls = activity.cameraController;
        // Creates and binds a holder for position 5 (Rose) by hand, so its click handler can run
        // without the RecyclerView laying out its items.
        RecyclerView.ViewHolder rose = controls.filterAdapter.createViewHolder(
                (android.view.ViewGroup) activity.findViewById(R.id.filter_recyclerView_view), 0);
        controls.filterAdapter.bindViewHolder((com.taldetix.autostamper.viewmode.FilterListAdapter.Holder) rose, 5);
        // A click on a locked filter opens the share-to-unlock dialog and does not apply the
        // filter, so the current filter stays Origin.
        rose.itemView.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.share_to_unlock_filter_hint),
                ((TextView) dialog.findViewById(R.id.dialog_text_share_to_unlock_hint)).getText().toString());
        assertEquals("Origin", activity.filterView.getFilter().getName());
        // no Twitter on the device: nothing starts and the dialog stays
        dialog.findViewById(R.id.dialog_btn_twitter_ll).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(dialog.isShowing());
        // Marks the package as installed, so the dialog_btn_facebook_ll button now has a target:
        // the started intent is addressed to that package, and its EXTRA_TEXT contains id=
        // followed by the app's package name.
        ShareActivityTest.install("com.facebook.katana");
        dialog.findViewById(R.id.dialog_btn_facebook_ll).performClick();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.facebook.katana", sent.getPackage());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("id=" + activity.getPackageName()));
        // The unlock takes effect on the resume after the share: Rose becomes current, and
        // selectFilter(5, 1) now returns 5, where it gave 6 while Rose was locked.
        controller.pause().resume();
        assertEquals("Rose", activity.filterView.getFilter().getName());
        assertEquals(5, controls.selectFilter(5, 1));
    }

    @Test
    public void beautyLevelButtonSetsStrengthAndIsRemembered() throws Exception {
        CameraActivity activity = open();
        // ctpercent shows the beauty-level row; beauty_level_four stores level 3, counting the
        // buttons from 0.
        activity.findViewById(R.id.ctpercent).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.beauty_level_ll).getVisibility());
        activity.findViewById(R.id.beauty_level_four).performClick();
        CameraManager manager = CameraManager.getInstance(app);
        // Polls instead of reading at once, giving the click's queued work up to 500 rounds to
        // store the level.
        for (int i = 0; i < 500 && manager.getBeautyLevel() != 3; i++) {
            idle();
            Thread.sleep(2);
        }
        assertEquals(3, manager.getBeautyLevel());
        // The beauty value is the level times 0.25, so level 3 gives 3 × 0.25 = 0.75.
        assertEquals(0.75f, activity.filterView.getBeauty(), 0.001f);
        // After a full teardown, a newly opened activity reads level 3 back from CameraManager and
        // applies 0.75 again.
        controller.pause().stop().destroy();
        assertEquals(0.75f, open().filterView.getBeauty(), 0.001f);
    }

    @Test
    public void topBarFlashAndMoreMenuStepThroughTheirValues() throws Exception {
        CameraActivity activity = open();
        // In this setup each click on a1u flips flashModeIndex between 0 and 1.
        View flash = activity.findViewById(R.id.a1u);
        flash.performClick();
        assertEquals(1, activity.flashModeIndex);
        flash.performClick();
        assertEquals(0, activity.flashModeIndex);

        // a1w makes a32 visible; the controls clicked below sit inside it.
        activity.findViewById(R.id.a1w).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.a32).getVisibility());
        CameraManager manager = CameraManager.getInstance(app);
        // Each click on a18 moves the timer delay through 3, 5, 10 and back to 0, and the
        // countdown controller is enabled exactly when the delay is above 0.
        int[] delays = {3, 5, 10, 0};
        for (int delay : delays) {
            activity.findViewById(R.id.a18).performClick();
            assertEquals(delay, manager.getTimerDelay());
            assertEquals(delay > 0, activity.countdownController.isEnabled());
        }
        // a17 inverts the stored touch-screen setting whatever it was, and each click on a15
        // toggles the blur between 1 and 0.
        boolean touch = manager.isTouchScreen();
        activity.findViewById(R.id.a17).performClick();
        assertEquals(!touch, manager.isTouchScreen());
        activity.findViewById(R.id.a15).performClick();
        assertEquals(1f, activity.filterView.getBlur(), 0f);
        activity.findViewById(R.id.a15).performClick();
        assertEquals(0f, activity.filterView.getBlur(), 0f);

        // a23 starts GalleryActivity with enter_edit set to gallery, and a1t finishes the camera
        // activity.
        activity.findViewById(R.id.a23).performClick();
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals("gallery", gallery.getStringExtra("enter_edit"));
        activity.findViewById(R.id.a1t).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void collageFrameChoiceSetsFrameAndLockedFrameAsksToShare() throws Exception {
        CameraActivity activity = open();
        CameraControls controls = activity.cameraController;
        // Before any frame is chosen the collage path is collage/4_3_1_1.
        assertEquals("collage/4_3_1_1", activity.collageConfig.getPath());
        activity.findViewById(R.id.a27).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.a21).getVisibility());
        // Gives the preview a 300×400 rect, so the square frame has a real size to compare.
        activity.previewSizeView.setPreviewRect(new RectF(0, 0, 300, 400));
        // Position 1 picks collage/1_1_1_1, sets isSquareRatio, makes the active rect square to
        // within half a pixel and stores 1 as the saved collage index.
        controls.bottomPanel.selectPosition(1);
        assertEquals("collage/1_1_1_1", activity.collageConfig.getPath());
        assertTrue(controls.isSquareRatio);
        RectF frame = activity.previewSizeView.getActiveRectF();
        assertEquals(frame.width(), frame.height(), 0.5f);
        assertEquals(1, CameraManager.getInstance(app).getSavedCollageIndex());

        // Position 3 is locked: the path stays collage/1_1_1_1 and the share-to-unlock dialog
        // shows the collage hint.
        controls.bottomPanel.selectPosition(3);
        assertEquals("collage/1_1_1_1", activity.collageConfig.getPath());
        assertEquals(activity.getString(R.string.share_to_unlock_collage_hint),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text_share_to_unlock_hint))
                        .getText().toString());

        // The emoji collage has 4 cells, and cell 2 holds an emoji and no cover.
        controls.selectEmojiCollage();
        assertEquals(4, activity.collageConfig.getCellCount());
        assertNotNull(activity.collageConfig.getEmoji(2));
        assertNull(activity.collageConfig.getCover(2));
    }

    @Test
    public void filterDegreeFollowsPictureOrientationAndMirror() throws Exception {
        CameraActivity activity = open();
        // getFilterDegree combines picOrientation with the rotation and the two flags set on
        // filterView, and the results are not plain sums: 90 with (270, true, true) gives 180, 90
        // with (90, false, false) gives 360 with no reduction by 360, and 0 with (90, false,
        // false) gives 90.
        activity.picOrientation = 90;
        activity.filterView.setRotation(270, true, true);
        assertEquals(180, activity.getFilterDegree());
        activity.filterView.setRotation(90, false, false);
        assertEquals(360, activity.getFilterDegree());
        activity.picOrientation = 0;
        assertEquals(90, activity.getFilterDegree());
    }
}
