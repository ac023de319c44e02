/*
 * Exercises the camera activity end to end on a simulated device: the JpegCamera shadow stands in
 * for the hardware and the Photos provider for the media store. Tests observe the activity through
 * its package-visible fields, the views it shows and the intents it starts. JpegCamera publishes
 * each previewing camera in last, so tests can fire its autofocus and preview callbacks, and it
 * answers every takePicture with the JPEG built in setUp. Work finishes later on the main looper
 * or on other threads, so tests wait with waitFor, which advances the looper clock and sleeps
 * between checks. setUp resets the static state that the shadow and provider keep between tests.
 */
package com.taldetix.autostamper.camera;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.taldetix.autostamper.AppConfig;
import com.taldetix.autostamper.R;
import com.taldetix.autostamper.editor.CollageActivity;
import com.taldetix.autostamper.editor.PreEditorActivity;
import com.taldetix.autostamper.setting.SettingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * NATIVE graphics makes Bitmap compress, decode and getPixel work on real pixels. The Config swaps
 * in JpegCamera for every Camera used in this class.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraActivityTest.JpegCamera.class)
public class CameraActivityTest {

    /** The device's camera, which hands its JPEG to the callback on the next loop. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * The camera whose preview started most recently. Each startPreview overwrites it, and
         * tests read it once the activity reaches a state, to drive that device.
         */
        static Camera last;
        /**
         * When true, open throws; setUp sets it back to false.
         */
        static boolean busy;
        /**
         * Counts takePicture calls, so a test can check that a second press took no second
         * picture.
         */
        static int shots;
        /**
         * Robolectric injects the Camera this shadow belongs to; startPreview publishes it through
         * last.
         */
        @RealObject
        private Camera real;

        @Implementation
        protected static Camera open(int id) {
            // Camera.open signals an unavailable camera with a RuntimeException, and busy
            // reproduces that.
            if (busy) {
                throw new RuntimeException("busy");
            }
            return ShadowCamera.open(id);
        }

        @Implementation
        protected void startPreview() {
            // super keeps ShadowCamera's preview state, which isPreviewing reports.
            super.startPreview();
            last = real;
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw,
                Camera.PictureCallback postview, final Camera.PictureCallback jpeg) {
            shots++;
            // The JPEG callback is posted, not called, so it runs only when a test idles or
            // advances the main looper, after takePicture has returned to the activity. The
            // shutter, raw and postview callbacks never fire, and the Camera argument passed is
            // null.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    jpeg.onPictureTaken(JPEG, null);
                }
            });
        }
    }

    /** The device's MediaStore: one photo; inserts are kept. */
    public static class Photos extends ContentProvider {
        /**
         * ContentValues of every insert, in order; its size also sets the id that insert returns.
         */
        static final List<ContentValues> inserted = new ArrayList<ContentValues>();
        /**
         * The file that read requests are served from; setUp fills it with the test JPEG.
         */
        static File photo;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Whatever is asked, the answer is one row whose first column is 7, so the store seems
            // to hold exactly one item.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{7L});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                // Any mode containing w (w, rw, wt) gets a fresh temp file, so saves never
                // overwrite the shared photo, while reads get photo. A failure to open returns
                // null instead of throwing.
                File file = mode.contains("w") ? File.createTempFile("saved", ".jpg") : photo;
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            // Ids start at 101: the first insert returns the URI with 101 appended, the second
            // with 102.
            return ContentUris.withAppendedId(uri, 100 + inserted.size());
        }

        public String getType(Uri uri) { return null; }

        public int delete(Uri uri, String selection, String[] args) { return 0; }

        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * A condition that waitFor polls until it holds.
     */
    private interface Cond {
        boolean met();
    }

    /**
     * Static so the JpegCamera shadow, a separate class, can hand these bytes to the callback;
     * rebuilt in each setUp.
     */
    static byte[] JPEG;
    /**
     * A shared singleton: tests that depend on a flag, such as saving the original, set it
     * themselves before opening the camera.
     */
    private final AppConfig config = AppConfig.getInstance();
    /**
     * Controller of the activity most recently built by open, used to pause and resume it.
     */
    private ActivityController<CameraActivity> controller;

    @Before
    public void setUp() throws Exception {
        // A solid 40x30 image in 0x3366cc. One colour lets pixel checks survive JPEG loss, and the
        // width of 40 is what the gallery test looks for in the thumbnail.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        JPEG = out.toByteArray();
        // Ids 0 and 1 are the back and front cameras. The tests expect the activity to start on
        // camera 1, since the editor intent carries cameraId 1.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Static fields outlive a test, so the shadow and provider state is reset here.
        JpegCamera.busy = false;
        JpegCamera.shots = 0;
        Photos.inserted.clear();
        // The stored photo holds the same JPEG; openFile serves it for reads.
        Photos.photo = File.createTempFile("last", ".jpg");
        new FileOutputStream(Photos.photo).write(JPEG);
        // Registered under MediaStore.AUTHORITY, so media store URIs the activity resolves, such
        // as EXTERNAL_CONTENT_URI, reach Photos.
        Robolectric.setupContentProvider(Photos.class, MediaStore.AUTHORITY);
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /**
     * Each round checks the condition, then advances the main looper clock by 10 ms, running
     * whatever became due. It then sleeps 2 ms of real time so background threads can progress.
     * After 5000 rounds, 50 simulated seconds, it fails with an AssertionError.
     */
    private static void waitFor(Cond cond) throws InterruptedException {
        for (int i = 0; i < 5000; i++) {
            if (cond.met()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
        throw new AssertionError("condition not met");
    }

    /**
     * captureState is read straight from the activity. The values this class waits for are 1, once
     * the camera is open and previewing, and 5, after the shutter while focus is pending.
     */
    private static void waitState(final CameraActivity activity, final int state) throws InterruptedException {
        waitFor(new Cond() {
            public boolean met() {
                return activity.captureState == state;
            }
        });
    }

    private CameraActivity open(Intent intent) throws InterruptedException {
        // setClass keeps the action, data and extras of the given intent and only sets the target.
        intent.setClass(RuntimeEnvironment.getApplication(), CameraActivity.class);
        // setup runs create, start, resume and visible. Opening the camera completes later, hence
        // the wait for state 1.
        controller = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        final CameraActivity activity = controller.get();
        waitState(activity, 1);
        return activity;
    }

    private Intent shoot(CameraActivity activity) throws InterruptedException {
        snap(activity);
        return nextStarted(activity);
    }

    /** Shutter: focus is requested, the shot waits for it (a failed focus still shoots). */
    private void snap(final CameraActivity activity) throws InterruptedException {
        // State 5 means the focus request has gone out, so the shadow now holds an autofocus
        // callback to fire.
        activity.findViewById(R.id.a1e).performClick();
        waitState(activity, 5);
        Camera device = JpegCamera.last;
        shadowOf(device).invokeAutoFocusCallback(false, device);
    }

    /**
     * getNextStartedActivityForResult removes the intent it returns and only sees starts made for
     * a result. Polling covers the posted JPEG callback and any save that runs before the start.
     */
    private Intent nextStarted(final Activity activity) throws InterruptedException {
        final Intent[] started = new Intent[1];
        waitFor(new Cond() {
            public boolean met() {
                org.robolectric.shadows.ShadowActivity.IntentForResult next =
                        shadowOf(activity).getNextStartedActivityForResult();
                started[0] = next == null ? null : next.intent;
                return started[0] != null;
            }
        });
        return started[0];
    }

    @Test
    public void opensCameraPicksPreviewSizeAndFeedsFrames() throws Exception {
        CameraActivity activity = open(new Intent());
        Camera device = JpegCamera.last;
        assertTrue(shadowOf(device).isPreviewing());
        // Default screen 320 px wide: the widest 4:3 size no taller than 320 is 320x240.
        assertEquals(320, activity.previewWidth);
        assertEquals(240, activity.previewHeight);
        // The preview buffer holds one frame at 12 bits a pixel, as in NV21: 320 * 240 * 3 / 2 =
        // 115200 bytes.
        assertEquals(320 * 240 * 3 / 2, shadowOf(device).getAddedCallbackBuffers().get(0).length);
        // One zeroed frame must reach the filter view as an image once the looper idles.
        shadowOf(device).invokePreviewCallback(new byte[320 * 240 * 3 / 2]);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.filterView.getImage());

        // each start counts a filter launch; a start in the next 24-hour block grows the day streak
        SharedPreferences launches = activity.getSharedPreferences("isFilterUnlocked", 0);
        assertEquals(1, launches.getInt("launchFilterCount", 0));
        // Moving the last launch 25 hours back puts the next open in a new 24-hour block, so both
        // the launch count and the day streak reach 2.
        launches.edit().putLong("lastFilterLaunchTime", System.currentTimeMillis() - 25 * 60 * 60 * 1000L).commit();
        open(new Intent());
        assertEquals(2, launches.getInt("launchFilterCount", 0));
        assertEquals(2, launches.getInt("launchFilterCountByDay", 0));

        // without the storage permission the camera still reopens after every pause
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (int i = 0; i < 2; i++) {
            // Two rounds, so the camera must come back after a second pause as well as after the
            // first.
            controller.pause().resume();
            waitState(controller.get(), 1);
        }
    }

    @Test
    public void deniedCameraShowsPermissionDialog() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // The permission result is delivered by hand, with request code 1 and a denial, as the
        // system would after the user refuses.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.request_setting_camera_permission),
                ((TextView) dialog.findViewById(R.id.kl)).getText().toString());
        dialog.findViewById(R.id.kp).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void busyCameraToastsAndFinishes() throws Exception {
        // Camera.open now throws. The failure surfaces later, so the test polls for the activity
        // finishing and then checks the toast.
        JpegCamera.busy = true;
        final CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        waitFor(new Cond() {
            public boolean met() {
                return activity.isFinishing();
            }
        });
        assertEquals(activity.getString(R.string.camera_start_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shutterSavesOriginalAndOpensEditor() throws Exception {
        // With the original saved, the single insert gets id 101. The editor intent must carry
        // that URI, the front camera id 1 and the live filter's path.
        config.setSaveOriginal(true);
        CameraActivity activity = open(new Intent());
        Intent editor = shoot(activity);
        assertEquals(PreEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(1, editor.getIntExtra("cameraId", -1));
        assertEquals(activity.filterView.getFilter().getPath(), editor.getStringExtra("filter"));
        assertEquals(1, Photos.inserted.size());
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 101), editor.getData());
    }

    /** Tap to focus, then the shutter shoots at once, lit by the front camera's screen flash. */
    @Test
    public void tapFocusThenFlashShotWithoutRefocus() throws Exception {
        final CameraActivity activity = open(new Intent());
        // flashModeIndex is set directly to 1, the value under which the test expects f0 shown and
        // the window at full brightness.
        activity.flashModeIndex = 1;
        // A touch at (10, 10) moves captureState to 2, and a successful focus moves it to 4. A
        // shutter in state 4 shoots without asking for focus again, which hasRequestedAutoFocus
        // confirms.
        activity.onTouchFocus(10, 10);
        assertEquals(2, activity.captureState);
        Camera device = JpegCamera.last;
        shadowOf(device).invokeAutoFocusCallback(true, device);
        assertEquals(4, activity.captureState);
        activity.takePicture();
        // a second shutter key press while the flash lights up takes no second picture
        activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, null);
        assertFalse(shadowOf(device).hasRequestedAutoFocus());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.f0).getVisibility());
        // screenBrightness runs from 0 to 1, with a negative value meaning the default, so 1 is
        // full brightness.
        assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        assertNotNull(nextStarted(activity));
        // Two more simulated seconds let any delayed shot run; shots must still be 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(1, JpegCamera.shots);
    }

    @Test
    public void volumeKeyCountdownCancelsOnBackAndShootsAtZero() throws Exception {
        // Stored on the CameraManager singleton before the activity opens, so the volume key
        // starts a 3-second countdown instead of shooting.
        CameraManager.getInstance(RuntimeEnvironment.getApplication()).setTimerDelay(3);
        final CameraActivity activity = open(new Intent());
        activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.f5).getVisibility());
        assertEquals("3", activity.countdownText.getText().toString());
        activity.onBackPressed();
        assertFalse(activity.countdownController.isCounting());
        assertEquals(View.GONE, activity.findViewById(R.id.f5).getVisibility());
        // This time the countdown runs out: at 10 ms of clock per waitFor round, 3 seconds take
        // about 300 rounds before state 5.
        activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, null);
        waitState(activity, 5);
        assertEquals(View.GONE, activity.findViewById(R.id.f5).getVisibility());
    }

    @Test
    public void collageWalksCellsThenRetakesOne() throws Exception {
        config.setSaveOriginal(false);
        final CameraActivity activity = open(new Intent().putExtra("collage_use", true));
        // The test waits until collageConfig's path ends with _emoji before shooting any cell.
        waitFor(new Cond() {
            public boolean met() {
                return activity.collageConfig.getPath().endsWith("_emoji");
            }
        });
        Camera device = JpegCamera.last;
        // The supported picture sizes are replaced so the choice can be checked. Among the 4:3
        // sizes 4000x3000, 1280x960, 640x480 and 320x240, the smallest at least 640 wide is
        // 640x480; 1920x1080 is not 4:3.
        device.getParameters().set("picture-size-values", "4000x3000,1920x1080,1280x960,640x480,320x240");
        // The first three shots must advance collageIndex to 1, 2 and 3, each time bringing the
        // camera back to state 1. The fourth starts the collage screen with four URIs.
        for (int cell = 0; cell < 3; cell++) {
            final int next = cell + 1;
            snap(activity);
            waitFor(new Cond() {
                public boolean met() {
                    return activity.collageIndex == next && activity.captureState == 1;
                }
            });
        }
        Intent collage = shoot(activity);
        assertEquals(CollageActivity.class.getName(), collage.getComponent().getClassName());
        assertEquals(4, collage.getParcelableArrayExtra("uri").length);
        // On a screen up to 480 px wide a collage cell takes the smallest 4:3 size at least 640 wide.
        assertEquals(640, JpegCamera.last.getParameters().getPictureSize().width);

        controller.pause();
        // The result arrives while paused, as it would on returning from another screen. replace 2
        // must set collageIndex to 2 once resumed.
        shadowOf(activity).receiveResult(collage, Activity.RESULT_OK, new Intent().putExtra("replace", 2));
        controller.resume();
        assertEquals(2, activity.collageIndex);
        waitState(activity, 1);
        Intent again = shoot(activity);
        // The retake is counted once, and the cell at index 2 points at 2.jpg in the files
        // directory.
        assertEquals(1, again.getIntExtra("retake_times", 0));
        assertEquals(Uri.fromFile(new File(activity.getFilesDir(), "2.jpg")),
                again.getParcelableArrayExtra("uri")[2]);
    }

    @Test
    public void externalCaptureReturnsPhotoToCaller() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "out.jpg");
        Uri output = Uri.fromFile(file);
        // ACTION_IMAGE_CAPTURE with EXTRA_OUTPUT asks for a photo at a given URI, here a file in
        // the cache directory.
        CameraActivity activity = open(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, output));
        Intent editor = shoot(activity);
        assertTrue(editor.getBooleanExtra("camera_start_from_what_intent", false));
        // The pre-editor's done writes the JPEG where the caller asked, then answers the camera.
        final PreEditorActivity done = Robolectric.buildActivity(PreEditorActivity.class, editor).setup().get();
        done.findViewById(R.id.takePic).performClick();
        waitFor(new Cond() {
            public boolean met() {
                return done.isFinishing();
            }
        });
        // The pre-editor's result is handed back to the camera. The camera must finish with
        // RESULT_OK, the same data URI and picFormat jpeg.
        Intent answer = shadowOf(done).getResultIntent();
        shadowOf(activity).receiveResult(editor, Activity.RESULT_OK, answer);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(answer.getData(), shadowOf(activity).getResultIntent().getData());
        assertEquals("jpeg", shadowOf(activity).getResultIntent().getStringExtra("picFormat"));
        Bitmap written = BitmapFactory.decodeFile(file.getPath());
        // the shot's colour, 0x3366cc, through two JPEG encodings
        int pixel = written.getPixel(written.getWidth() / 2, written.getHeight() / 2);
        // A tolerance of 3 per channel absorbs the rounding of the two encodings.
        assertEquals(0x33, Color.red(pixel), 3);
        assertEquals(0x66, Color.green(pixel), 3);
        assertEquals(0xcc, Color.blue(pixel), 3);
    }

    @Test
    public void fastSelfieSavesInPlaceAndKeepsCameraOpen() throws Exception {
        // Fast selfie without the original: the shot is saved from the camera screen itself, with
        // one insert into Photos.
        config.setFastSelfieMode(true);
        config.setSaveOriginal(false);
        final CameraActivity activity = open(new Intent());
        activity.findViewById(R.id.a1e).performClick();
        waitState(activity, 5);
        Camera device = JpegCamera.last;
        shadowOf(device).invokeAutoFocusCallback(true, device);
        final View wave = activity.findViewById(R.id.a24);
        // The wave runs from the save's start until the saver reports back.
        waitFor(new Cond() {
            public boolean met() {
                return Photos.inserted.size() == 1 && wave.getVisibility() == View.INVISIBLE;
            }
        });
        // Two simulated seconds give any delayed toast or start a chance to appear before checking
        // there is none. The camera must then be back in state 1 with isSaving cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, ShadowToast.shownToastCount());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(1, activity.captureState);
        assertFalse(activity.isSaving);
    }

    @Test
    public void calibrationStoresRotationUsedByLaterShots() throws Exception {
        // Opening from settings for camera 0, then the dialog clicks and a successful focus below,
        // must store rotation 90 for that camera. The activity must also return RESULT_OK and
        // finish.
        final CameraActivity activity = open(new Intent().putExtra("is_from_setting", "setting").putExtra("cameraID", 0));
        Dialog hint = ShadowDialog.getLatestDialog();
        hint.findViewById(R.id.ml).performClick();
        Camera device = JpegCamera.last;
        shadowOf(device).invokeAutoFocusCallback(true, device);
        waitFor(new Cond() {
            public boolean met() {
                return ShadowDialog.getLatestDialog().findViewById(R.id.ki) != null;
            }
        });
        Dialog result = ShadowDialog.getLatestDialog();
        result.findViewById(R.id.ki).performClick();
        result.findViewById(R.id.kj).performClick();
        assertEquals(90f, config.getCameraRotation(0), 0.01f);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());

        // A normal open then switches to camera 0 through a1v and shoots, and the picture's
        // rotation parameter must include the stored calibration.
        final CameraActivity back = open(new Intent());
        back.findViewById(R.id.a1v).performClick();
        waitFor(new Cond() {
            public boolean met() {
                return back.captureState == 1 && back.cameraId == 0;
            }
        });
        shoot(back);
        // Back sensor 90 plus the stored 90.
        assertEquals(180, JpegCamera.last.getParameters().getInt("rotation"));
    }

    @Test
    public void firstRunOffersShortcutAndHelpGuide() throws Exception {
        // On this first run f_ is visible and two clicks hide it. Clicking dialog_second in the
        // first dialog shown sends a broadcast whose EXTRA_SHORTCUT_INTENT must target the
        // shortcut activity with short_cut true.
        CameraActivity activity = open(new Intent("com.example.OPEN"));
        View help = activity.findViewById(R.id.f_);
        assertEquals(View.VISIBLE, help.getVisibility());
        help.performClick();
        help.performClick();
        assertEquals(View.GONE, help.getVisibility());
        Dialog shortcut = ShadowDialog.getShownDialogs().get(0);
        shortcut.findViewById(R.id.dialog_second).performClick();
        Intent broadcast = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        Intent target = broadcast.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals("com.melnetor.gallery.ShortCutEmptyActivity", target.getComponent().getClassName());
        assertTrue(target.getBooleanExtra("short_cut", false));
    }

    @Test
    public void galleryButtonShowsLastPhoto() throws Exception {
        final CameraActivity activity = open(new Intent());
        // The thumbnail comes from the store: through the query's single row and openFile's photo
        // it must become a bitmap 40 pixels wide, the width of the JPEG Photos serves.
        waitFor(new Cond() {
            public boolean met() {
                Object thumb = ((android.widget.ImageView) activity.findViewById(R.id.a23)).getDrawable();
                return thumb instanceof BitmapDrawable && ((BitmapDrawable) thumb).getBitmap().getWidth() == 40;
            }
        });
    }

    @Test
    public void eventResultOpensFilterPanel() throws Exception {
        final CameraActivity activity = open(new Intent());
        // a1r starts an activity for a result. Answering it with filter_use true must leave the
        // filter panel visible.
        activity.findViewById(R.id.a1r).performClick();
        Intent event = nextStarted(activity);
        shadowOf(activity).receiveResult(event, Activity.RESULT_OK, new Intent().putExtra("filter_use", true));
        assertEquals(View.VISIBLE, activity.cameraController.filterPanel.getVisibility());
    }

    @Test
    public void settingsCalibrationEntryStartsCamera() throws Exception {
        // Toggling fast selfie in settings writes through to the shared AppConfig. The back-camera
        // calibration entry starts the camera with the same cameraID 0 and is_from_setting extras
        // the calibration test passes.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.setting_fast_selfie).performClick();
        assertTrue(config.isFastSelfieMode());
        settings.findViewById(R.id.setting_calibrate_back).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(0, intent.getIntExtra("cameraID", -1));
        assertEquals("setting", intent.getStringExtra("is_from_setting"));
    }
}
