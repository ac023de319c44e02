/*
 * Runs the photo editor (PreEditorActivity) and the collage screen (CollageActivity) under
 * Robolectric on a blue 400×300 PNG in the cache directory, launched with intents that carry the
 * filter, strength, beauty and mode extras. setUp resets the AppConfig singleton for the current
 * application, turns the watermark on at index 0 and registers output streams for MediaStore image
 * ids 1 to 3, so saved copies have somewhere to go. Each save, share or done click is followed by
 * settle(); the test then reads the save tip, the saved file, the started ShareActivity or the
 * result intent.
 */
package com.taldetix.autostamper.editor;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnetor.filter.FilterView;
import com.melnetor.share.ShareActivity;
import com.melnetor.util.StorageUtil;
import com.taldetix.autostamper.AppConfig;
import com.taldetix.autostamper.R;
import com.ufotosoft.watermark.WatermarkLayoutHelper;
import com.ufotosoft.watermark.WatermarkManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreEditorActivityTest {
    private Application app;
    /**
     * Shared AppConfig singleton; tests change its watermark index and read currentFilterIndex,
     * and setUp resets the parts they depend on.
     */
    private AppConfig config;

    /** A MediaStore that gives no uri for an insert. */
    public static class NoUriMedia extends ContentProvider {
        /**
         * Returns true so the provider counts as created.
         */
        public boolean onCreate() { return true; }
        /**
         * Queries return no cursor, so any read back from the MediaStore gets null.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        /**
         * Returns null for every insert, so a save's MediaStore insert yields no uri; the save
         * test still expects a success tip.
         */
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        config = AppConfig.getInstance();
        // Clears appContext before init so the singleton, which outlives each test's application,
        // is set up again with this one.
        config.appContext = null;
        config.init(app);
        // The watermark starts enabled at index 0, and firstWatermarkShow is false in every test;
        // the watermark test picks index 1 itself.
        config.firstWatermarkShow = false;
        config.setWatermarkEnabled(true);
        config.setWatermarkIndex(0);
        // the MediaStore's copies of the saved pictures
        for (int id = 1; id < 4; id++) {
            // Each ByteArrayOutputStream takes whatever is written to the images uri with that
            // appended id, for ids 1, 2 and 3.
            shadowOf(app.getContentResolver()).registerOutputStream(
                    ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id), new ByteArrayOutputStream());
        }
    }

    /**
     * Writes a solid blue 400×300 bitmap as a PNG at quality 100 and returns its file uri; the 4:3
     * size sets the editor's layout, and blue has a red value of 0, so any strong red in the saved
     * picture was drawn over the photo.
     */
    private Uri photo() throws Exception {
        File file = new File(app.getCacheDir(), "shot.png");
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return Uri.fromFile(file);
    }

    /**
     * Editor launch intent: the photo as data, a filter path, strength 0.4 and beauty 0.6, which
     * the first test expects to reach the FilterView unchanged.
     */
    private Intent shot(String filter) throws Exception {
        Intent intent = new Intent(app, PreEditorActivity.class);
        intent.setData(photo());
        intent.putExtra("filter", filter);
        intent.putExtra("strength", 0.4F);
        intent.putExtra("beauty", 0.6F);
        return intent;
    }

    private static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // Builds the activity to the resumed state, then runs every task on the main looper so
        // work posted during start-up is done before views are read.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Runs the main looper until the save's worker is done and its progress dialog gone. */
    private static void settle(Activity activity) throws InterruptedException {
        // Takes the latest dialog before looping, so it must run right after the click that shows
        // the progress dialog; the wait ends after 400 rounds of 25 ms (about 10 s), once the
        // dialog hides or once the activity is finishing.
        Dialog progress = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 400 && progress.isShowing() && !activity.isFinishing(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static int createdFrom(ImageView view) {
        // Resource id the view's drawable was inflated from, used to check which selector or
        // watermark drawable is shown.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static String tip(Activity activity) {
        // Text of the save tip, compared with the success or failure string.
        return ((TextView) activity.findViewById(R.id.tv_save_tips)).getText().toString();
    }

    @Test
    public void editsShotWithItsFilterStrengthAndBeauty() throws Exception {
        // Mono loads with the intent's strength and beauty, and the whole 400-pixel-wide photo is
        // on the filter view.
        PreEditorActivity activity = launch(PreEditorActivity.class, shot("filters/base/03_Mono"));
        FilterView filterView = (FilterView) activity.findViewById(R.id.pre_editor_filter_view);
        assertEquals(400, filterView.getImage().getWidth());
        assertEquals("Mono", filterView.getFilter().getName());
        assertEquals(0.4F, filterView.getStrength(), 0);
        assertEquals(0.6F, filterView.getBeauty(), 0);
        // 0.6 / 0.25 truncates to beauty level 2
        assertEquals(R.drawable.ic_beauty_level_2_selector, createdFrom((ImageView) activity.findViewById(R.id.ctpercent)));
        // a 4:3 photo leaves room above it: light theme, white top bar
        assertEquals(Color.WHITE, ((ColorDrawable) activity.findViewById(R.id.top_bar).getBackground()).getColor());

        // ctfilter opens the filter panel; beauty_level_five there sets beauty to 4 × 0.25 = 1.0,
        // the top of the five levels counted from 0.
        activity.findViewById(R.id.ctfilter).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_filter_panel).getVisibility());
        activity.findViewById(R.id.beauty_level_five).performClick();
        settle(activity);
        assertEquals(1.0F, filterView.getBeauty(), 0);

        // the shuffle passes over Rose (share to unlock) and Gold (store) while they are locked
        for (int i = 0; i < 60; i++) {
            // Each of the 60 shuffles has to land on a filter with lock type 0.
            activity.findViewById(R.id.ctshuffle).performClick();
            assertEquals(0, filterView.getFilter().getLockType());
        }
    }

    @Test
    public void particleFilterOfTheShotIsSkippedForTheNextColourFilter() throws Exception {
        // Aurora is a particle filter; the editor shows a filter of type 0 instead and moves
        // currentFilterIndex past Aurora's position in the full filter list.
        PreEditorActivity activity = launch(PreEditorActivity.class, shot("filters/particle/Aurora"));
        FilterView filterView = (FilterView) activity.findViewById(R.id.pre_editor_filter_view);
        assertEquals(0, filterView.getFilter().getType());
        assertTrue(config.currentFilterIndex > com.melnetor.filter.FilterManager.getAllFilters()
                .indexOf(new com.melnetor.filter.Filter(app, "filters/particle/Aurora")));
    }

    @Test
    public void watermarkIsPlacedChosenStoredAndSaved() throws Exception {
        // Set before launch so the editor opens with watermark_1 placed.
        config.setWatermarkIndex(1);
        PreEditorActivity activity = launch(PreEditorActivity.class, shot("filters/base/00_Origin"));
        ImageView mark = (ImageView) activity.findViewById(R.id.iv_watermark);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mark.getLayoutParams();
        // watermark_1 is 3:1
        assertEquals(params.width / 3, params.height);
        // Both margins above 0 mean the mark is placed away from the layout's top-left corner.
        assertTrue(params.leftMargin > 0 && params.topMargin > 0);

        // Tapping the mark opens watermark_list with item 1 selected; tapping item 3 stores index
        // 3 in AppConfig, passes 3 to the FilterView, moves the selection and swaps the drawable.
        mark.performClick();
        View list = activity.findViewById(R.id.watermark_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        ViewGroup items = (ViewGroup) list.findViewById(R.id.watermark_items);
        assertTrue(items.getChildAt(1).isSelected());
        items.getChildAt(3).performClick();
        assertEquals(3, config.getWatermarkIndex());
        assertEquals(3, ((FilterView) activity.findViewById(R.id.pre_editor_filter_view)).getWatermark());
        assertTrue(items.getChildAt(3).isSelected() && !items.getChildAt(1).isSelected());
        assertEquals(R.drawable.watermark_3, createdFrom(mark));
        // watermark_3 is round: square rect
        assertEquals(((RelativeLayout.LayoutParams) mark.getLayoutParams()).width, mark.getLayoutParams().height);

        // Saving writes the edited picture into StorageUtil.DIRECTORY; the last name after sorting
        // is read back as this save's file.
        activity.findViewById(R.id.iv_save_img).performClick();
        settle(activity);
        assertEquals(app.getString(R.string.edit_save_succeed), tip(activity));
        String[] saved = new File(StorageUtil.DIRECTORY).list();
        java.util.Arrays.sort(saved);
        Bitmap picture = BitmapFactory.decodeStream(new BufferedInputStream(
                new FileInputStream(new File(StorageUtil.DIRECTORY, saved[saved.length - 1]))));
        // computeWatermarkRect for watermark 3 on a 400×300 image within the same 400×300 bounds
        // gives where the mark was drawn: its centre must have red above 150, while the point (40,
        // 40), expected to fall outside the mark, keeps the blue photo's red below 50.
        Rect where = WatermarkLayoutHelper.computeWatermarkRect(app.getResources(),
                WatermarkManager.getWatermarks().get(3), new Rect(0, 0, 400, 300), new Rect(0, 0, 400, 300));
        assertTrue(Color.red(picture.getPixel(where.centerX(), where.centerY())) > 150);
        assertTrue(Color.red(picture.getPixel(40, 40)) < 50);
    }

    @Test
    public void savePathAloneCountsAndNoFileFails() throws Exception {
        // With NoUriMedia the MediaStore gives no uri for the saved picture, yet the tip still
        // reports success, since the file written to the folder is enough.
        Robolectric.setupContentProvider(NoUriMedia.class, MediaStore.AUTHORITY);
        PreEditorActivity activity = launch(PreEditorActivity.class, shot("filters/base/00_Origin"));
        activity.findViewById(R.id.iv_save_img).performClick();
        settle(activity);
        assertEquals(app.getString(R.string.edit_save_succeed), tip(activity));

        // a file where the photo folder should be: nothing can be written
        File dir = new File(StorageUtil.DIRECTORY);
        // Deletes the folder's files and the folder, then creates a plain file with its name, so
        // the picture cannot be written there and the tip shows file_save_failed.
        for (File f : dir.listFiles()) f.delete();
        dir.delete();
        new FileOutputStream(dir).close();
        activity = launch(PreEditorActivity.class, shot("filters/base/00_Origin"));
        activity.findViewById(R.id.iv_save_img).performClick();
        settle(activity);
        assertEquals(app.getString(R.string.file_save_failed), tip(activity));
        // Removes that file so the folder can be created again later.
        dir.delete();
    }

    @Test
    public void saveButtonSavesNothingWithoutNetwork() throws Exception {
        PreEditorActivity activity = launch(PreEditorActivity.class, shot("filters/base/00_Origin"));
        // After launch, every network the ConnectivityManager lists is marked disconnected; the
        // save click then opens no dialog and leaves rl_save_tips gone.
        for (NetworkInfo info : ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
            shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        activity.findViewById(R.id.iv_save_img).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(View.GONE, activity.findViewById(R.id.rl_save_tips).getVisibility());
    }

    @Test
    public void shareSavesOpensShareScreenAndPassesItsAnswerUp() throws Exception {
        Intent intent = shot("filters/base/00_Origin");
        // launchSource 2 comes back on the share intent as shareActivityCallFromGallery.
        intent.putExtra("launchSource", 2);
        PreEditorActivity activity = launch(PreEditorActivity.class, intent);
        // Share saves first and then starts ShareActivity with the saved picture's uri and a
        // shareImagePath that exists on disk.
        activity.findViewById(R.id.share_image).performClick();
        settle(activity);
        ShadowActivity shadow = shadowOf(activity);
        Intent share = shadow.getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertNotNull(share.getData());
        assertTrue(new File(share.getStringExtra("shareImagePath")).exists());
        assertEquals(2, share.getIntExtra("shareActivityCallFromGallery", 0));

        // A RESULT_OK carrying toback finishes the editor and passes the same toback value on to
        // its own caller.
        shadow.receiveResult(share, Activity.RESULT_OK,
                new Intent().putExtra("toback", "com.taldetix.autostamper.MainActivity"));
        assertTrue(activity.isFinishing());
        assertEquals("com.taldetix.autostamper.MainActivity", shadow.getResultIntent().getStringExtra("toback"));
    }

    @Test
    public void doneModeSavesAndReturnsThePicture() throws Exception {
        Intent intent = shot("filters/base/00_Origin");
        // With camera_start_from_what_intent true the editor runs in done mode: share and save are
        // invisible, takePic is shown, and a click saves and finishes with RESULT_OK, the
        // picture's uri and a send_path that exists.
        intent.putExtra("camera_start_from_what_intent", true);
        PreEditorActivity activity = launch(PreEditorActivity.class, intent);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.share_image).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.iv_save_img).getVisibility());
        View done = activity.findViewById(R.id.takePic);
        assertEquals(View.VISIBLE, done.getVisibility());
        done.performClick();
        settle(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertNotNull(result.getData());
        assertTrue(new File(result.getStringExtra("send_path")).exists());
    }

    /**
     * Collage intent for layout collage/1_1_2_2 with the same photo in all four cells; cell 2 has
     * a null filter, and external sets camera_start_from_what_intent.
     */
    private Intent collage(boolean external) throws Exception {
        Uri shot = photo();
        Intent intent = new Intent(app, CollageActivity.class);
        intent.putExtra("collage", "collage/1_1_2_2");
        intent.putExtra("uri", new Uri[]{shot, shot, shot, shot});
        intent.putExtra("filter", new String[]{"filters/base/00_Origin", "filters/base/01_Warm", null, "filters/base/03_Mono"});
        intent.putExtra("strength", new float[]{1, 1, 1, 1});
        intent.putExtra("brightness", new float[]{0.5F, 0.5F, 0.5F, 0.5F});
        intent.putExtra("camera_start_from_what_intent", external);
        return intent;
    }

    @Test
    public void collageComposesCellsAndTapAsksToRetakeThatCell() throws Exception {
        CollageActivity activity = launch(CollageActivity.class, collage(false));
        ImageView image = (ImageView) activity.findViewById(R.id.collage_image);
        Bitmap picture = ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap();
        // The composed collage is square, and the point at a quarter of its width and height lies
        // in a cell that shows the photo's exact blue.
        assertEquals(picture.getWidth(), picture.getHeight());
        assertEquals(Color.BLUE, picture.getPixel(picture.getWidth() / 4, picture.getHeight() / 4));

        // Maps a bitmap point three quarters across and down into view coordinates through the
        // image matrix, so the ACTION_UP falls in cell 3, and the activity finishes with replace
        // set to 3.
        float[] point = {picture.getWidth() * 0.75F, picture.getHeight() * 0.75F};
        image.getImageMatrix().mapPoints(point);
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, point[0], point[1], 0));
        assertTrue(activity.isFinishing());
        assertEquals(3, shadowOf(activity).getResultIntent().getIntExtra("replace", -1));
    }

    @Test
    public void collageSharesOrReturnsThePictureToAnExternalCaller() throws Exception {
        // Without an external caller, collage_share saves and starts ShareActivity with a file
        // that exists.
        CollageActivity activity = launch(CollageActivity.class, collage(false));
        activity.findViewById(R.id.collage_share).performClick();
        settle(activity);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertTrue(new File(share.getStringExtra("shareImagePath")).exists());

        // For an external caller, collage_share is gone, and collage_done finishes with the
        // picture's uri and no replace extra, which sets it apart from a retake result.
        activity = launch(CollageActivity.class, collage(true));
        assertEquals(View.GONE, activity.findViewById(R.id.collage_share).getVisibility());
        activity.findViewById(R.id.collage_done).performClick();
        settle(activity);
        assertTrue(activity.isFinishing());
        assertNotNull(shadowOf(activity).getResultIntent().getData());
        assertNull(shadowOf(activity).getResultIntent().getExtras().get("replace"));
    }
}
