/*
 * Robolectric tests drive GalleryActivity through single-photo picking, handing a photo to an
 * editor, collage composition, per-cell tools, online template downloads, saving and sharing, and
 * template loading by photo count. A fake MediaStore provider, Photos, serves three generated
 * solid-colour images in two buckets and records every insert, and setUp refills it before each
 * test. Helpers pump the main looper: await polls a condition, start waits until all three photos
 * are listed, and openCollage checks photos and waits for a template. Pixel assertions read the
 * composed collage bitmap at fixed points to tell which photo sits in which cell.
 */
package com.melnetor.gallery;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.melnetor.filter.FilterManager;
import com.melnetor.share.ShareActivity;
import com.taldetix.autostamper.MainActivity;
import com.taldetix.autostamper.R;
import com.taldetix.autostamper.collage.CollageFragment;
import com.taldetix.autostamper.editor.PreEditorActivity;
import com.taldetix.autostamper.makeup.MakeupActivity;
import com.taldetix.stub.CollageApi;
import com.taldetix.stub.StubServer;
import com.ufotosoft.collage.CollageView;
import com.ufotosoft.template.CollageTemplate;
import com.ufotosoft.template.TemplateAssets;
import com.ufotosoft.template.TemplateLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryActivityTest {

    /** The device's MediaStore: three photos in two buckets; inserts are kept. */
    public static class Photos extends ContentProvider {
        /**
         * Static so the provider instance Robolectric creates and the test share one list; each
         * row holds values in COLUMNS order. It outlives a single test, which is why setUp clears
         * it.
         */
        static final List<Object[]> rows = new ArrayList<Object[]>();
        /**
         * Every ContentValues passed to insert, in call order; its size also sets the id of the
         * returned URI.
         */
        static final List<ContentValues> inserted = new ArrayList<ContentValues>();
        /**
         * Fixed column order of each row; query looks up each requested projection name here to
         * pick the matching row slot.
         */
        static final List<String> COLUMNS = Arrays.asList("_id", "_data", "bucket_id", "bucket_display_name");

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Cursor columns follow the caller's projection, so projection must not be null.
            // Selection, args and order are ignored: every row is returned in insertion order. A
            // projection name missing from COLUMNS gives indexOf -1 and an
            // ArrayIndexOutOfBoundsException.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : rows) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // Example: projection {"_data", "_id"} yields {row[1], row[0]}, the file path
                    // then the id.
                    values[i] = row[COLUMNS.indexOf(projection[i])];
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            // The first insert returns id 101, the second 102; the share test expects 101 after
            // one save.
            return ContentUris.withAppendedId(uri, 100 + inserted.size());
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Maps the URI's last path segment to "<segment>.jpg" in the cache directory and
            // parses mode strings such as "r" or "rw" into open flags.
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment() + ".jpg"),
                    ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Condition polled by await after each pass of the main looper.
     */
    private interface Cond {
        boolean met();
    }

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The static lists survive between tests, so stale rows and inserts from an earlier test
        // must go first.
        Photos.rows.clear();
        Photos.inserted.clear();
        // Ids 1 and 2 (red, green) share bucket 10 "Camera", id 3 (blue) is alone in bucket 20
        // "Download". Tests rely on list positions 0, 1, 2 meaning ids 1, 2, 3.
        addPhoto(1, Color.RED, 10, "Camera");
        addPhoto(2, Color.GREEN, 10, "Camera");
        addPhoto(3, Color.BLUE, 20, "Download");
        // Registered under MediaStore.AUTHORITY so the activity's MediaStore queries, inserts and
        // file opens reach this fake. Rows are already filled when it registers.
        Robolectric.setupContentProvider(Photos.class, MediaStore.AUTHORITY);
    }

    private void addPhoto(long id, int color, int bucket, String name) throws Exception {
        // A 40×40 image of one colour, saved as PNG, which is lossless, so collage pixels can
        // match Color constants exactly.
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(app.getCacheDir(), id + ".png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // Values in COLUMNS order: id, absolute path, bucket id, bucket name.
        Photos.rows.add(new Object[]{id, file.getAbsolutePath(), bucket, name});
    }

    private static void await(Cond cond) throws InterruptedException {
        // Up to 300 rounds with a 20 ms sleep, about six seconds of waiting. Idling runs tasks
        // posted to the main thread, and the sleep gives background loaders time to post their
        // results.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.met()) {
                return;
            }
            Thread.sleep(20);
        }
        // Throws AssertionError, so a condition never met fails the test instead of hanging it.
        fail("timed out");
    }

    private static void awaitCount(final AdapterView<?> list, final int count) throws InterruptedException {
        await(new Cond() {
            public boolean met() {
                // The adapter must already be set, or this throws NullPointerException on the
                // first poll.
                return list.getAdapter().getCount() == count;
            }
        });
    }

    private static void click(AdapterView<?> list, int position) {
        // No item view is passed; the listener gets the position, and the same number again as the
        // id.
        list.performItemClick(null, position, position);
        // Runs work the click handler posted so the caller can assert on it at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View view, float x0, float y0, float x1, float y1) {
        long now = SystemClock.uptimeMillis();
        // DOWN and UP share a timestamp with no MOVE between them; equal points act as a tap on a
        // cell, different points as a drag from one cell to another.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x1, y1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view's x at the middle of cell 0 or 1 of a side-by-side two-cell template. */
    private static float cellX(CollageView view, int cell) {
        // Assumes the template fills a square of side min(width, height) centred horizontally.
        // Example: width 1080, height 1200 gives side 1080, so cell 0 is at 540 - 270 = 270 and
        // cell 1 at 810.
        float side = Math.min(view.getWidth(), view.getHeight());
        return view.getWidth() / 2f + (cell == 0 ? -side / 4 : side / 4);
    }

    private static int pixel(CollageView view, int x, int y) {
        // Reads the composed collage bitmap, not the screen, so x and y are bitmap coordinates.
        return view.getCollageBitmap().getPixel(x, y);
    }

    private GalleryActivity start(Intent intent) throws InterruptedException {
        // setup() runs create, start, resume and makes the activity visible.
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        // Photos load in the background; every start waits for the full unfiltered list of three.
        awaitCount((AdapterView<?>) activity.findViewById(R.id.gallery_photo_list), 3);
        return activity;
    }

    /** Collage mode with the photos at these positions checked, once a template shows. */
    private GalleryActivity openCollage(int... positions) throws InterruptedException {
        // The "collage" entry value puts the gallery in multi-select collage mode.
        GalleryActivity activity = start(new Intent().putExtra("enter_edit", "collage"));
        for (int position : positions) {
            click((AdapterView<?>) activity.findViewById(R.id.gallery_photo_list), position);
        }
        activity.findViewById(R.id.gallery_collage_next).performClick();
        final GalleryActivity host = activity;
        // The template arrives asynchronously, and the collage view may not exist yet, so both are
        // checked.
        await(new Cond() {
            public boolean met() {
                CollageView view = (CollageView) host.findViewById(R.id.collage_view);
                return view != null && view.getTemplate() != null;
            }
        });
        return activity;
    }

    private static CollageFragment fragment(GalleryActivity activity) {
        // Null once the collage screen has been left, as the back-dialog test asserts.
        return (CollageFragment) activity.getSupportFragmentManager().findFragmentById(R.id.gallery_fragment_container);
    }

    private static AdapterView<?> fragmentPhotos(GalleryActivity activity) {
        // The fragment has its own photo list with the same id as the activity's; searching inside
        // layout_content_gallery finds the fragment's list, not the activity's.
        return (AdapterView<?>) fragment(activity).getView().findViewById(R.id.layout_content_gallery)
                .findViewById(R.id.gallery_photo_list);
    }

    private static View templateItem(GalleryActivity activity, int position) {
        RecyclerView strip = (RecyclerView) activity.findViewById(R.id.layout_dorgelayout);
        // a download in flight may change the list: lay it out until the item is there
        for (int i = 0; i < 100 && strip.findViewHolderForAdapterPosition(position) == null; i++) {
            // Robolectric does not run layout passes on its own, so the strip is re-measured at
            // its current size and laid out to make the RecyclerView bind the holder. After 100
            // tries a still-missing holder makes the return line throw NullPointerException.
            strip.scrollToPosition(position);
            shadowOf(Looper.getMainLooper()).idle();
            strip.measure(View.MeasureSpec.makeMeasureSpec(strip.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(strip.getHeight(), View.MeasureSpec.EXACTLY));
            strip.layout(strip.getLeft(), strip.getTop(), strip.getRight(), strip.getBottom());
        }
        return strip.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void pickListsBucketsAndReturnsThePickedPhoto() throws Exception {
        // ACTION_PICK with an image type puts the gallery in picker mode, which returns a result
        // instead of opening an editor.
        final GalleryActivity activity = start(new Intent(Intent.ACTION_PICK).setType("image/*"));
        final View title = activity.findViewById(R.id.gallery_title);
        final AdapterView<?> buckets = (AdapterView<?>) activity.findViewById(R.id.gallery_bucket_list);
        // The title is clicked on every poll because the bucket list may not open until the
        // buckets have loaded.
        await(new Cond() {
            public boolean met() {
                title.performClick();
                return buckets.getVisibility() == View.VISIBLE;
            }
        });
        // Two buckets, Camera and Download, from the three rows.
        assertEquals(2, buckets.getAdapter().getCount());
        // Position 1 is Download, which holds only photo 3; the title takes the bucket's name.
        click(buckets, 1);
        AdapterView<?> photos = (AdapterView<?>) activity.findViewById(R.id.gallery_photo_list);
        assertEquals(1, photos.getAdapter().getCount());
        assertEquals("Download", ((TextView) title).getText().toString());
        click(photos, 0);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result is the MediaStore content URI of photo 3, not the file path.
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 3),
                shadowOf(activity).getResultIntent().getData());
    }

    @Test
    public void cameraAndMakeupPicksOpenTheirEditorsAndPassTobackUp() throws Exception {
        // "gallery" mode sends a picked photo to PreEditorActivity with launchSource 2 and the
        // content URI of photo 1.
        GalleryActivity activity = start(new Intent().putExtra("enter_edit", "gallery"));
        click((AdapterView<?>) activity.findViewById(R.id.gallery_photo_list), 0);
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(2, editor.getIntExtra("launchSource", 0));
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), editor.getData());
        // An OK result carrying toback finishes the gallery and passes toback on in its own
        // result.
        shadowOf(activity).receiveResult(editor, Activity.RESULT_OK,
                new Intent().putExtra("toback", MainActivity.class.getName()));
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getResultIntent().getStringExtra("toback"));

        // fromMKCamera routes picks to MakeupActivity, and makeup_resfolder_name is passed through
        // unchanged.
        activity = start(new Intent().putExtra("fromMKCamera", true).putExtra("makeup_resfolder_name", "m1"));
        click((AdapterView<?>) activity.findViewById(R.id.gallery_photo_list), 2);
        Intent makeup = shadowOf(activity).getNextStartedActivity();
        assertEquals(MakeupActivity.class.getName(), makeup.getComponent().getClassName());
        assertEquals(2, makeup.getIntExtra("share_from_activity", 0));
        assertEquals("m1", makeup.getStringExtra("makeup_resfolder_name"));
        // a toback naming the gallery itself keeps it open
        shadowOf(activity).receiveResult(makeup, Activity.RESULT_OK,
                new Intent().putExtra("toback", GalleryActivity.class.getName()));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void collageComposesTheCheckedPhotosSwapsCellsAndAsksBeforeLeaving() throws Exception {
        // Positions 0 and 2 check red photo 1 and blue photo 3.
        GalleryActivity activity = openCollage(0, 2);
        // The counter shows checked photos over a limit of 9.
        assertEquals("2/9 photos", ((TextView) activity.findViewById(R.id.gallery_collage_count)).getText().toString());
        CollageView view = (CollageView) activity.findViewById(R.id.collage_view);
        // the funny tab opens first, the grid tab applies its first template
        assertEquals("f_2_1", view.getTemplate().getName());
        activity.findViewById(R.id.btn_dorge).performClick();
        assertEquals("c_2_1", view.getTemplate().getName());
        // Photos fill cells in check order: red on the left, blue on the right.
        assertEquals(Color.RED, pixel(view, 270, 540));
        assertEquals(Color.BLUE, pixel(view, 810, 540));

        float y = view.getHeight() / 2f;
        // A drag from the left cell to the right cell swaps their photos.
        touch(view, cellX(view, 0), y, cellX(view, 1), y);
        assertEquals(Color.BLUE, pixel(view, 270, 540));
        assertEquals(Color.RED, pixel(view, 810, 540));

        // Back asks first; confirming removes the collage fragment and hides its container.
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.back_dialog_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(fragment(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.gallery_fragment_container).getVisibility());
    }

    @Test
    public void cellToolsRotateFilterAndReplaceTheSelectedCell() throws Exception {
        GalleryActivity activity = openCollage(0, 2);
        CollageFragment fragment = fragment(activity);
        CollageView view = (CollageView) activity.findViewById(R.id.collage_view);
        activity.findViewById(R.id.btn_dorge).performClick();
        float y = view.getHeight() / 2f;
        // A tap without movement selects the left cell and shows the cell tools.
        touch(view, cellX(view, 0), y, cellX(view, 0), y);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.collage_cell_tools).getVisibility());

        for (int i = 1; i <= 4; i++) {
            activity.findViewById(R.id.collage_tool_rotate).performClick();
            // Each click adds 90 degrees: 90, 180, 270, then 0 on the fourth as it wraps.
            assertEquals(i * 90 % 360, view.getRotate());
        }
        // Two clicks leave the selected cell on the filter at index 1 of FilterManager's list.
        activity.findViewById(R.id.collage_tool_filter).performClick();
        activity.findViewById(R.id.collage_tool_filter).performClick();
        assertEquals(FilterManager.getFilters().get(1), fragment.getEffect());

        // the effect moves with its photo when the cells are swapped
        touch(view, cellX(view, 0), y, cellX(view, 1), y);
        // Tap the right cell, which now holds the filtered photo, to read its effect.
        touch(view, cellX(view, 1), y, cellX(view, 1), y);
        assertEquals(FilterManager.getFilters().get(1), fragment.getEffect());

        // replace opens the bucket of the cell's photo (Camera: photos 1 and 2) and drops its effect
        activity.findViewById(R.id.collage_tool_replace).performClick();
        AdapterView<?> photos = fragmentPhotos(activity);
        awaitCount(photos, 2);
        // Position 1 in the Camera bucket is green photo 2; it lands in the selected right cell.
        click(photos, 1);
        assertNull(fragment.getEffect());
        assertEquals(Color.GREEN, pixel(view, 810, 540));

        // an unknown bucket falls back to every photo
        fragment.showBucket(999);
        // Bucket 999 has no photos, so the list shows all three.
        awaitCount(photos, 3);
    }

    @Test
    public void replacingTheOnlyPhotoDropsEveryCellsEdit() throws Exception {
        // One photo (red id 1); in the two-cell template it fills both cells.
        GalleryActivity activity = openCollage(0);
        CollageView view = (CollageView) activity.findViewById(R.id.collage_view);
        activity.findViewById(R.id.btn_dorge).performClick();
        templateItem(activity, 1).performClick();
        assertEquals("c_2_1", view.getTemplate().getName());
        float y = view.getHeight() / 2f;
        // Filter the right cell, then select the left one, before replacing.
        touch(view, cellX(view, 1), y, cellX(view, 1), y);
        activity.findViewById(R.id.collage_tool_filter).performClick();
        activity.findViewById(R.id.collage_tool_filter).performClick();
        touch(view, cellX(view, 0), y, cellX(view, 0), y);
        activity.findViewById(R.id.collage_tool_replace).performClick();
        AdapterView<?> photos = fragmentPhotos(activity);
        awaitCount(photos, 2);
        // Choosing green photo 2 changes both cells, since both showed the one replaced photo.
        click(photos, 1);
        assertEquals(Color.GREEN, pixel(view, 270, 540));
        assertEquals(Color.GREEN, pixel(view, 810, 540));
        // no filtered copy of the old photo comes back with the next template
        templateItem(activity, 2).performClick();
        assertEquals("c_2_2", view.getTemplate().getName());
        // The point (540, 810) lies inside c_2_2's layout; green there shows the old filtered copy
        // is gone.
        assertEquals(Color.GREEN, pixel(view, 540, 810));
    }

    @Test
    public void onlineTemplateDownloadsOnceFailsVisiblyAndNeedsTheNetwork() throws Exception {
        StubServer.stop(); // a server that another sandbox started counts in its own CollageApi
        // Started on the fixed port so the activity's online template requests reach it.
        StubServer.start(StubServer.PORT);
        try {
            final GalleryActivity activity = openCollage(0);
            final RecyclerView strip = (RecyclerView) activity.findViewById(R.id.layout_dorgelayout);
            await(new Cond() {
                public boolean met() {
                    return strip.getAdapter().getItemCount() == 5; // four funny, one online
                }
            });
            activity.findViewById(R.id.btn_dorge).performClick();
            // The grid tab lists 8 templates.
            assertEquals(8, strip.getAdapter().getItemCount());
            // zipRequests is static and may count requests from earlier tests, so only the change
            // is checked.
            int served = CollageApi.zipRequests;
            View item = templateItem(activity, 6);
            // A second click during the download must not start another; the assertion below
            // expects exactly one more request.
            item.performClick();
            item.performClick();
            final CollageView view = (CollageView) activity.findViewById(R.id.collage_view);
            await(new Cond() {
                public boolean met() {
                    return view.getTemplate().getName().equals("c_4_2");
                }
            });
            assertEquals(served + 1, CollageApi.zipRequests);
            assertEquals(4, view.getTemplate().getImageCount());
            assertTrue(TemplateAssets.isDownloaded(activity, "c_4_2"));

            // With the server stopped, the next download fails and its item shows the failure
            // text.
            StubServer.stop();
            item = templateItem(activity, 7);
            final TextView state = (TextView) item.findViewById(R.id.collage_item_state);
            item.performClick();
            await(new Cond() {
                public boolean met() {
                    return state.getText().toString().equals(activity.getString(R.string.collage_download_failed));
                }
            });

            // Marking both mobile and Wi-Fi disconnected makes the click show the no-network toast
            // instead of trying a download.
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
                shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                        type, 0, false, NetworkInfo.State.DISCONNECTED));
            }
            templateItem(activity, 7).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(activity.getString(R.string.sns_msg_network_unavailable), ShadowToast.getTextOfLatestToast());
        } finally {
            // Stopped even on failure so later tests do not find a running server.
            StubServer.stop();
        }
    }

    @Test
    public void saveStoresTheCollageAndShareOpensTheShareScreen() throws Exception {
        // Photos 0 and 1 (red, green) in the grid template at position 1.
        GalleryActivity activity = openCollage(0, 1);
        activity.findViewById(R.id.btn_dorge).performClick();
        templateItem(activity, 1).performClick();
        activity.findViewById(R.id.iv_save_img).performClick();
        // Saving inserts exactly one MediaStore row and shows the in-screen save message.
        assertEquals(1, Photos.inserted.size());
        TextView toast = (TextView) activity.findViewById(R.id.gallery_collage_save_toast_text);
        assertEquals(View.VISIBLE, toast.getVisibility());
        assertEquals(activity.getString(R.string.edit_save_succeed), toast.getText().toString());

        activity.findViewById(R.id.iv_topbar_jump).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        // 3 marks the share as coming from the collage; the data is the saved row's URI, id 101
        // from the first insert.
        assertEquals(3, share.getIntExtra("shareActivityCallFromCollage", 0));
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 101), share.getData());
        assertEquals("unchanged since the save: no second copy", 1, Photos.inserted.size());

        // the next collage opens on the saved style's tab and template
        final GalleryActivity next = openCollage(0, 1);
        // The new session reopens on the saved template, c_2_2, with the grid tab's button
        // selected.
        await(new Cond() {
            public boolean met() {
                return ((CollageView) next.findViewById(R.id.collage_view)).getTemplate().getName().equals("c_2_2");
            }
        });
        assertTrue(next.findViewById(R.id.btn_dorge).isSelected());
    }

    @Test
    public void templatesFitThePhotoCount() {
        List<String> names = new ArrayList<String>();
        for (CollageTemplate template : TemplateLoader.loadTemplates(app, 2)) {
            // Funny templates get a trailing "*" so the list string shows their kind.
            names.add(template.getName() + (template.isFunny() ? "*" : ""));
        }
        // Two photos get exactly these three templates in this order; one photo gets 10, and five
        // get none.
        assertEquals("[c_2_1, c_2_2, f_2_1*]", names.toString());
        assertEquals(10, TemplateLoader.loadTemplates(app, 1).size());
        assertTrue(TemplateLoader.loadTemplates(app, 5).isEmpty());
    }
}
