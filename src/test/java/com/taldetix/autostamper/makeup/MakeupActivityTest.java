/*
 * Robolectric tests that drive MakeupActivity end to end. Each test writes a synthetic JPEG (a
 * blue field with an optional skin-coloured oval as the face), opens the activity with intent
 * extras, and lets the main looper run until the makeup is applied. It then checks the result
 * through pixels of the displayed bitmap, view visibility, toasts, dialogs and started intents.
 * StubServer runs on a fixed port around every test and supplies the remote makeup list. Private
 * state such as makeupItems and selectedIndex is read by reflection, and the shared photo field
 * always holds the last picture written.
 */
package com.taldetix.autostamper.makeup;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melnetor.share.MakeupShareActivity;
import com.taldetix.autostamper.AppConfig;
import com.taldetix.autostamper.AppGlobals;
import com.taldetix.autostamper.R;
import com.taldetix.autostamper.makeup.model.MakeupItem;
import com.taldetix.autostamper.makeup.model.RemoteMakeupItem;
import com.taldetix.stub.StubServer;
import com.thundersoft.hz.selfportrait.detect.FaceInfo;
import com.thundersoft.hz.selfportrait.makeup.MKFacePointActivity;
import com.ufotosoft.watermark.WatermarkLayoutHelper;
import com.ufotosoft.watermark.WatermarkManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MakeupActivityTest {
    /**
     * Colour of the face oval; the probe pixel (300, 520) on a 600x800 face photo falls inside the
     * oval, which spans x 150..450 and y 200..600.
     */
    private static final int SKIN = Color.rgb(224, 172, 140);
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by every photo() call, so tests that decode "the original" read whichever picture was
     * written last.
     */
    private File photo;

    /**
     * A polled condition for waitFor; anonymous classes implement it so captured locals must be
     * final.
     */
    interface Cond {
        boolean met();
    }

    @Before
    public void setUp() throws Exception {
        // Started before every test on its fixed port; the merged item order the tests expect
        // (rose plum coral peach nude) comes from its answer.
        StubServer.start(StubServer.PORT);
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    /**
     * Polls up to 1000 rounds; each advances the paused main looper 10 ms and sleeps 2 ms of real
     * time so background work can finish. It fails with "condition not met" only after the last
     * round, roughly 2 s of real time.
     */
    static void waitFor(Cond cond) throws InterruptedException {
        for (int i = 0; i < 1000 && !cond.met(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
        assertTrue("condition not met", cond.met());
    }

    /** A w x h JPEG: blue, with a skin-coloured oval (the face) in its middle half when face. */
    private File photo(int w, int h, boolean face) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(40, 80, 200));
        if (face) {
            Paint paint = new Paint();
            paint.setColor(SKIN);
            // The oval fills the middle half: for w=600, h=800 it covers 150..450 by 200..600.
            new Canvas(b).drawOval(new RectF(w / 4f, h / 4f, w * 3 / 4f, h * 3 / 4f), paint);
        }
        // The name carries width and face flag (e.g. "photo600true.jpg"), so pictures of one size
        // and flag overwrite each other, while others coexist.
        photo = new File(app.getFilesDir(), "photo" + w + face + ".jpg");
        FileOutputStream out = new FileOutputStream(photo);
        // Quality 95 keeps the decoded colours close to the drawn ones, so the distance thresholds
        // stay meaningful.
        b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        return photo;
    }

    /**
     * The picture goes in the "path" extra and the source in "share_from_activity"; setup() runs
     * the lifecycle through resume before returning.
     */
    private MakeupActivity open(File file, int source) {
        Intent intent = new Intent(app, MakeupActivity.class).putExtra("path", file.getPath())
                .putExtra("share_from_activity", source);
        return Robolectric.buildActivity(MakeupActivity.class, intent).setup().get();
    }

    /** Opens the photo and waits until the first makeup is applied. */
    private MakeupActivity applied(File file, int source) throws Exception {
        // The seek bar turning enabled is the signal used throughout that an apply has finished.
        final MakeupActivity a = open(file, source);
        waitFor(new Cond() {
            public boolean met() {
                return a.findViewById(R.id.makeup_seek).isEnabled();
            }
        });
        return a;
    }

    static Bitmap shown(Activity a) {
        // Assumes the display holds a BitmapDrawable; any other drawable makes the cast throw.
        return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.iv_display)).getDrawable()).getBitmap();
    }

    static Object field(Object o, String name) throws Exception {
        // Only fields declared on MakeupActivity itself are found; a renamed field throws
        // NoSuchFieldException.
        Field f = MakeupActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @SuppressWarnings("unchecked")
    static List<MakeupItem> items(MakeupActivity a) throws Exception {
        return (List<MakeupItem>) field(a, "makeupItems");
    }

    /**
     * Folder names joined by spaces, with "*" after each remote item, e.g. "rose plum* coral
     * peach* nude".
     */
    static String folders(List<MakeupItem> items) {
        StringBuilder s = new StringBuilder();
        for (MakeupItem item : items) {
            s.append(new File(item.getPath()).getName()).append(item instanceof RemoteMakeupItem ? "* " : " ");
        }
        return s.toString().trim();
    }

    /**
     * The view holder exists only for laid-out positions; tapping an off-screen position throws a
     * NullPointerException.
     */
    private static void tap(MakeupActivity a, int position) {
        ((RecyclerView) a.findViewById(R.id.rv_makeup)).findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /**
     * Sum of absolute RGB channel differences, 0..765; the tests treat above 40 as a visible
     * change and below 20 as about equal.
     */
    private static int distance(int c1, int c2) {
        return Math.abs(Color.red(c1) - Color.red(c2)) + Math.abs(Color.green(c1) - Color.green(c2))
                + Math.abs(Color.blue(c1) - Color.blue(c2));
    }

    /**
     * Matches on the suffix "makeup_v2/" + folder, so both a relative "makeup_v2/nude" and an
     * absolute path under files ending that way satisfy it.
     */
    private static Cond lastItemIs(final String folder) {
        return new Cond() {
            public boolean met() {
                String path = AppGlobals.get().getLastMakeupPath();
                return path != null && path.endsWith("makeup_v2/" + folder);
            }
        };
    }

    @Test
    public void editorMergesTheListAppliesTheFirstItemAndFollowsTapsStrengthAndCompare() throws Exception {
        final MakeupActivity a = applied(photo(600, 800, true), 1);
        // the server's order; its entries that are on the device become the local items
        assertEquals("rose plum* coral peach* nude", folders(items(a)));
        waitFor(lastItemIs("rose"));
        // Decoded from the file, not the view, so it is the untouched colour at the probe point.
        final int original = BitmapFactory.decodeFile(photo.getPath()).getPixel(300, 520);
        final int rose = shown(a).getPixel(300, 520);
        assertTrue(distance(rose, original) > 40);

        tap(a, 2);
        waitFor(lastItemIs("coral"));
        waitFor(new Cond() {
            public boolean met() {
                return shown(a).getPixel(300, 520) != rose;
            }
        });
        final int coral = shown(a).getPixel(300, 520);

        // one apply at a time: a request while one runs does nothing
        final SeekBar seek = (SeekBar) a.findViewById(R.id.makeup_seek);
        // Progress is lowered first so that a later successful apply visibly weakens the colour.
        seek.setProgress(10);
        // With the flag forced on, the stop-tracking call must leave the picture as it was even
        // after 300 ms of looper time.
        a.applying = true;
        a.onStopTrackingTouch(seek);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(coral, shown(a).getPixel(300, 520));
        a.applying = false;
        a.onStopTrackingTouch(seek);
        // A weaker strength pulls the probe pixel back toward the original, closer than the full
        // coral result.
        waitFor(new Cond() {
            public boolean met() {
                return seek.isEnabled() && distance(shown(a).getPixel(300, 520), original) < distance(coral, original);
            }
        });
        int weak = shown(a).getPixel(300, 520);

        View compare = a.findViewById(R.id.makeup_btn_compare);
        // Holding compare shows the unmodified pixel; releasing restores the weakened makeup
        // exactly.
        compare.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(original, shown(a).getPixel(300, 520));
        compare.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(weak, shown(a).getPixel(300, 520));

        // no watermark (index 0) is drawn, but after the first-time list is closed, a tap where
        // it sits opens the list again
        ImageView display = (ImageView) a.findViewById(R.id.iv_display);
        // Drawable bounds mapped through the image matrix give the picture's rectangle in view
        // coordinates, which is where taps are aimed.
        RectF shownRect = new RectF(display.getDrawable().getBounds());
        display.getImageMatrix().mapRect(shownRect);
        Rect image = new Rect();
        shownRect.round(image);
        // Computed for index 0 on the on-screen rectangle with no list clipping, the same way the
        // placement is derived for display.
        Rect mark = WatermarkLayoutHelper.computeWatermarkRect(a.getResources(), WatermarkManager.getWatermarks().get(0), image, null);
        // A tap at the image's top-left corner lies outside the watermark area, so the list stays
        // hidden.
        display.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, image.left + 1, image.top + 1, 0));
        assertEquals(View.GONE, a.findViewById(R.id.watermark_list).getVisibility());
        display.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, mark.centerX(), mark.centerY(), 0));
        assertEquals(View.VISIBLE, a.findViewById(R.id.watermark_list).getVisibility());
    }

    @Test
    public void remoteItemToastsOfflineAndDownloadsOnline() throws Exception {
        final MakeupActivity a = applied(photo(600, 800, true), 1);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the remote item cannot be fetched, and it must stay remote after
        // the toast.
        shadowOf(cm).setDefaultNetworkActive(false);
        tap(a, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.sns_msg_network_unavailable), ShadowToast.getTextOfLatestToast());
        assertTrue(items(a).get(1) instanceof RemoteMakeupItem);

        shadowOf(cm).setDefaultNetworkActive(true);
        tap(a, 1);
        waitFor(lastItemIs("plum"));
        // After the download plum loses its "*" while peach, never tapped, stays remote.
        assertEquals("rose plum coral peach* nude", folders(items(a)));
        assertTrue(new File(app.getFilesDir(), "makeup_v2/plum/config.json").exists());
    }

    @Test
    public void adjustShowsHelpOnceTipAndCancelAndConfirmMovesTheMakeup() throws Exception {
        final MakeupActivity a = applied(photo(600, 800, true), 1);
        View adjust = a.findViewById(R.id.minor_adjust_point_view);
        View help = a.findViewById(R.id.adjust_help);
        View tip = a.findViewById(R.id.adjust_tip);
        assertEquals(View.VISIBLE, a.findViewById(R.id.adjust_btn).getVisibility());
        // Three back presses close, in order, the help overlay (clearing its first-time flag), the
        // tip, and the adjust view.
        a.findViewById(R.id.adjust_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, adjust.getVisibility());
        assertEquals(View.VISIBLE, help.getVisibility());
        a.onBackPressed();
        assertEquals(View.GONE, help.getVisibility());
        assertFalse(AppConfig.getInstance().getBoolean("key_makeup_help_view"));
        a.onBackPressed();
        assertEquals(View.GONE, tip.getVisibility());
        a.onBackPressed();
        assertEquals(View.GONE, adjust.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.makeup_top_rl).getVisibility());

        // On the second opening the help stays hidden because its flag is now false; only the tip
        // shows.
        a.findViewById(R.id.adjust_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, help.getVisibility());
        assertEquals(View.VISIBLE, tip.getVisibility());
        // the face moved up by 200 px: the lips go from y 520 to 320
        final int before = shown(a).getPixel(300, 320);
        ImageView preview = (ImageView) a.findViewById(R.id.adjust_preview);
        // A point in bitmap coordinates, mapped into the preview's view coordinates so the touch
        // lands at (300, 200) of the picture.
        float[] p = {300, 200};
        preview.getImageMatrix().mapPoints(p);
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        a.findViewById(R.id.adjust_confirm).performClick();
        waitFor(new Cond() {
            public boolean met() {
                return distance(shown(a).getPixel(300, 320), before) > 40;
            }
        });
        assertEquals(View.GONE, adjust.getVisibility());
    }

    @Test
    public void noFaceAsksForTheFacePointsAndAppliesWithThem() throws Exception {
        final MakeupActivity a = open(photo(600, 800, false), 2);
        waitFor(new Cond() {
            public boolean met() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d.isShowing() && d.findViewById(R.id.alter_dialog_main_text) != null;
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.edt_lbl_noface),
                ((TextView) dialog.findViewById(R.id.alter_dialog_main_text)).getText().toString());
        dialog.findViewById(R.id.back_dialog_confirm).performClick();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MKFacePointActivity.class.getName(), started.intent.getComponent().getClassName());
        // The request code the activity uses for the face-point screen.
        assertEquals(4353, started.requestCode);

        final int before = shown(a).getPixel(300, 520);
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("mk_face_info", new FaceInfo(new Rect(150, 200, 450, 600))));
        waitFor(new Cond() {
            public boolean met() {
                return distance(shown(a).getPixel(300, 520), before) > 40;
            }
        });
    }

    @Test
    public void saveWritesTheWatermarkedPictureOnceAndBackAsksAfterChanges() throws Exception {
        // Index 1 is a visible watermark, unlike index 0.
        AppConfig.getInstance().setWatermarkIndex(1);
        MakeupActivity a = applied(photo(600, 800, true), 2);
        a.findViewById(R.id.iv_makeup_save).performClick();
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(MakeupShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(2, share.getIntExtra("share_from_activity", 0));
        String path = share.getStringExtra("share_Image_Path");
        Bitmap saved = BitmapFactory.decodeFile(path);
        assertEquals(600, saved.getWidth());
        assertEquals(800, saved.getHeight());
        // On the full 600x800 image the mark is 180 px wide with an 18 px margin, so it spans x
        // 402..582 and its centre is at x 492; its height follows the picture's aspect.
        Rect mark = WatermarkLayoutHelper.computeWatermarkRect(a.getResources(), WatermarkManager.getWatermarks().get(1),
                new Rect(0, 0, 600, 800), null);
        // The saved file differs from the display at the mark's centre, yet matches it at the
        // face, so the watermark is drawn only into the saved picture.
        assertTrue(distance(saved.getPixel(mark.centerX(), mark.centerY()), shown(a).getPixel(mark.centerX(), mark.centerY())) > 40);
        assertTrue(distance(saved.getPixel(300, 520), shown(a).getPixel(300, 520)) < 20);

        // A second save with no edit in between hands over the same file path.
        a.findViewById(R.id.iv_makeup_save).performClick();
        assertEquals(path, shadowOf(a).getNextStartedActivity().getStringExtra("share_Image_Path"));

        tap(a, 2);
        waitFor(lastItemIs("coral"));
        // After a makeup change, back shows the quit confirmation instead of leaving at once.
        a.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.edt_lnl_quitmsg),
                ((TextView) dialog.findViewById(R.id.alter_dialog_main_text)).getText().toString());
        dialog.findViewById(R.id.back_dialog_confirm).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void cropFollowsRatioAndSourceAndTrimsToMultiplesOfEight() throws Exception {
        // 450x800 is 0.56: from the gallery it is cut to 3:4 around the face, from the camera
        // (no "crop" extra) it is kept; both are trimmed to multiples of 8
        Bitmap gallery = shown(applied(photo(450, 800, true), 2));
        // 450 trims to 448; 448·4/3 ≈ 597, and the next multiple of 8 below is 592.
        assertEquals(Arrays.asList(448, 592), Arrays.asList(gallery.getWidth(), gallery.getHeight()));
        Bitmap camera = shown(applied(photo(450, 800, true), 1));
        assertEquals(Arrays.asList(448, 800), Arrays.asList(camera.getWidth(), camera.getHeight()));
        // 0.75 lies in the band that is never cut
        Bitmap inBand = shown(applied(photo(600, 800, true), 2));
        // 600 and 800 are already multiples of 8, so nothing is trimmed.
        assertEquals(Arrays.asList(600, 800), Arrays.asList(inBand.getWidth(), inBand.getHeight()));
        // a picture given by its uri alone opens too, uncropped
        final MakeupActivity byUri = Robolectric.buildActivity(MakeupActivity.class, new Intent(app, MakeupActivity.class)
                .setData(Uri.fromFile(photo(450, 800, true))).putExtra("share_from_activity", 2)).setup().get();
        waitFor(new Cond() {
            public boolean met() {
                return byUri.findViewById(R.id.makeup_seek).isEnabled();
            }
        });
        assertEquals(Arrays.asList(448, 800), Arrays.asList(shown(byUri).getWidth(), shown(byUri).getHeight()));
    }

    @Test
    public void withoutServerListAllLocalItemsShowAndTheRememberedOneIsApplied() throws Exception {
        // With the server down the list request fails, leaving only local folders, shown in name
        // order.
        StubServer.stop();
        AppGlobals.get().init(app);
        AppGlobals.get().setLastMakeupPath("makeup_v2/nude");
        MakeupActivity a = applied(photo(600, 800, true), 1);
        assertEquals("coral nude rose", folders(items(a)));
        // Index 1 is nude in "coral nude rose", the remembered item set just above.
        assertEquals(1, field(a, "selectedIndex"));
        waitFor(lastItemIs("nude"));
    }

    @Test
    public void folderAndFirstItemRules() throws Exception {
        // Built but not created, so these helpers run without the lifecycle or any list request.
        MakeupActivity a = Robolectric.buildActivity(MakeupActivity.class).get();
        // Paths from different parents match on their last segment, but bare names without a slash
        // and null do not.
        assertTrue(a.isSameFolder("a/b/abc", "c/abc"));
        assertFalse(a.isSameFolder("a/abc", "a/abd"));
        assertFalse(a.isSameFolder("abc", "abc"));
        assertFalse(a.isSameFolder(null, "a/abc"));

        MakeupItem local = new MakeupItem(app, "makeup_v2/rose");
        RemoteMakeupItem r1 = new RemoteMakeupItem(app, "/x/plum", "Plum", null, null);
        RemoteMakeupItem r2 = new RemoteMakeupItem(app, "/x/peach", "Peach", null, null);
        items(a).addAll(new ArrayList<MakeupItem>(Arrays.asList(r1, local, r2)));
        // A local item wins over the remote one before it, and its position 1 becomes
        // selectedIndex.
        assertSame(local, a.findFirstMakeupItem());
        assertEquals(1, field(a, "selectedIndex"));
        items(a).remove(local);
        assertSame(r2, a.findFirstMakeupItem());
    }
}
