/*
 * Runs the camera screen: it opens the hardware camera on a background thread, picks preview and
 * picture sizes, and feeds preview frames into a filter view that draws the live effect.
 * captureState moves through NOT_READY, CAPTURE_READY, FOCUSING, WAIT_CAPTURING, CAPTURE_PHOTO and
 * CAPTURING. startPreview runs only from NOT_READY, and takePicture and onAutoFocus advance the
 * state until triggerCapture posts the shot. A taken JPEG goes to one of three places: the fast
 * selfie saver, a rotation-calibration dialog, or storage followed by the editor, or by the
 * collage screen once every collage cell is filled. The opening thread, the camera callbacks and
 * the handler's message loop all share cameraDevice, cameraOpenThread and captureState.
 */
package com.taldetix.autostamper.camera;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings.SettingNotFoundException;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnetor.analytics.AnalyticsLogger;
import com.melnetor.collage.CollageConfig;
import com.melnetor.filter.CameraFilterView;
import com.melnetor.filter.FilterView;
import com.melnetor.util.AccessChecker;
import com.melnetor.util.AppUtil;
import com.melnetor.util.BeautyUtil;
import com.melnetor.util.BitmapUtil;
import com.melnetor.util.CommonUtil;
import com.melnetor.util.DensityUtil;
import com.melnetor.util.DeviceUtil;
import com.melnetor.util.ExifUtil;
import com.melnetor.util.InitWaiter;
import com.melnetor.util.OrientationUtil;
import com.melnetor.util.PerfTrace;
import com.melnetor.util.ShortcutUtil;
import com.melnetor.util.StorageUtil;
import com.melnetor.util.ToastUtil;
import com.taldetix.autostamper.AppConfig;
import com.taldetix.autostamper.BaseActivity;
import com.taldetix.autostamper.MainActivity;
import com.taldetix.autostamper.R;
import com.taldetix.autostamper.camera.display.PreviewSizeIsometricView;
import com.taldetix.autostamper.editor.CollageActivity;
import com.taldetix.autostamper.editor.PreEditorActivity;
import com.taldetix.autostamper.media.LastImageLoader;
import com.taldetix.autostamper.media.LastImageResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class CameraActivity extends BaseActivity implements Camera.AutoFocusCallback,
        PictureCallback, PreviewCallback, Camera.ShutterCallback, TouchControlView.TouchControlListener {

    /**
     * Values of captureState. startPreview proceeds only from CAMERA_NOT_READY and sets
     * CAMERA_CAPTURE_READY. takePicture, onAutoFocus and triggerCapture move between the other
     * states. releaseCamera and the collage and fast-selfie restarts put it back to
     * CAMERA_NOT_READY.
     */
    private static final int CAMERA_NOT_READY = 0;
    private static final int CAMERA_CAPTURE_READY = 1;
    private static final int CAMERA_FOCUSING = 2;
    private static final int CAMERA_CAPTURING = 3;
    private static final int CAMERA_CAPTURE_PHOTO = 4;
    private static final int CAMERA_WAIT_CAPTURING = 5;

    /**
     * Message codes for the activity handler. handleCameraMessage handles the preview, thumbnail,
     * resume and hint codes here. MESSAGE_SHOWMSG_ID and MESSAGE_REQUEST_FINISH are only sent from
     * CameraOpenThread and fall through to the base class handler. MESSAGE_CLEAR_HINT has package
     * access, so other classes in this package can post it.
     */
    private static final int MESSAGE_REQUEST_FINISH = 4098;
    private static final int MESSAGE_SHOWMSG_ID = 4100;
    private static final int MESSAGE_REFRESH_THUMBNAIL = 8197;
    private static final int MESSAGE_RESET_THUMBNAIL = 8198;
    private static final int MESSAGE_PREVIEW_READY = 8199;
    private static final int MESSAGE_RESUME_PREVIEW = 32769;
    static final int MESSAGE_CLEAR_HINT = 32770;

    /**
     * Request codes matched in onActivityResult. This class starts only the editor and collage
     * codes; the filter codes arrive from screens opened elsewhere with this activity as the
     * caller.
     */
    private static final int REQUEST_CODE_FILTER_STORE = 1;
    private static final int REQUEST_CODE_FILTER_DETAIL = 5;
    private static final int REQUEST_CODE_FILTERSETTING = 11;
    private static final int REQUEST_CODE_FILTER_STORE_DIRECT = 111;
    private static final int REQUEST_CODE_EDITOR = 4097;
    private static final int REQUEST_CODE_COLLAGE = 4098;

    /**
     * Permission request codes matched in onRequestPermissionsResult. They travel through a
     * different callback from the activity request codes above, so a shared value such as 1 does
     * not clash.
     */
    private static final int PERMISSIONS_REQUEST_CAMERA = 1;
    private static final int PERMISSIONS_REQUEST_STORAGE = 10;

    /**
     * Values of the "shareActivityReturnType" extra. 1 goes back to MainActivity, 4 reopens the
     * emoji collage, and 5 hands the value back to this activity's caller.
     */
    private static final int shareActivityReturnBacktoMain = 1;
    private static final int shareActivityReturnBacktoEmoj = 4;
    private static final int shareActivityReturnBacktoPayWall = 5;

    protected AppConfig appSettings = AppConfig.getInstance();

    /**
     * Starts on the front camera. onCreate can set it to 0 or 1 from a settings launch,
     * switchCamera flips it, and CameraOpenThread forces the back camera when the device has only
     * one.
     */
    protected int cameraId = CameraInfo.CAMERA_FACING_FRONT;
    /**
     * CameraOpenThread assigns this off the main thread, and onPause and switchCamera clear it.
     * Most methods check it for null before touching the camera.
     */
    private com.melnetor.util.camera.CameraProxy cameraDevice = null;
    /**
     * Non-null while an open is running or its MESSAGE_PREVIEW_READY has not yet been handled.
     * isOpeningCamera reports this, and onPause joins the thread so the camera it opens is
     * released as well.
     */
    private CameraOpenThread cameraOpenThread = null;
    private SurfaceLayout surfaceLayout = null;
    public FilterView filterView = null;
    /**
     * deviceOrientation comes from the OrientationSensor callback and feeds the JPEG rotation.
     * displayOrientation is set in setDisplayOrientation. picOrientation is computed for each shot
     * in triggerCapture and read back by getFilterDegree.
     */
    public int deviceOrientation = 0;
    public int displayOrientation = 0 ;
    public int picOrientation = 0 ;

    /**
     * onPause and the fast selfie path save the camera parameters here. The next
     * MESSAGE_PREVIEW_READY reapplies them to the reopened camera and then sets this back to null.
     */
    private Parameters cameraParameters = null;
    private OrientationSensor orientationSensor = null;
    public int captureState = 0;

    /**
     * Picture and preview sizes must be within 0.001 of 4:3 in either orientation. For example,
     * 1280x960 and 960x1280 both pass, and 1280x720 is skipped.
     */
    private double targetAspectRatio = 4.0 / 3.0;

    public View hintOverlay = null;

    /**
     * Index into flashModes, which has two entries, off at 0 and on at 1. shouldUseFlash,
     * startPreview and the capture analytics read the mode through this index.
     */
    int flashModeIndex = 0;

    private String[] flashModes = {
            Parameters.FLASH_MODE_OFF,
            Parameters.FLASH_MODE_ON
    };

    private RelativeLayout countdownLayout = null;
    public MyRotateTextView countdownText = null;
    /**
     * takePicture sets this when it starts a countdown, so the final tick takes the shot.
     * onBackPressed clears it, so a cancelled countdown takes no picture.
     */
    private boolean countdownPending = false;
    /**
     * Incremented after each editor launch and each fresh collage round, then logged as
     * capture_count in finish.
     */
    private int captureCount = 0;

    private RelativeLayout overlayLayout = null;
    protected RectF faceRect = null;

    public boolean fromExternalIntent = false;
    public boolean flagV = false;
    public CameraControls cameraController;
    public ContentResolver contentResolver;

    /**
     * Read once when the activity is built. A refused storage permission uses it to reset the
     * "isFirstLaunchInMain" preference.
     */
    public boolean isFirstLaunch = AppConfig.getInstance().isFirstLaunch();
    public boolean fromWeb = false;
    public boolean openEditorDirect = false;
    private LastImageLoader thumbnailLoader = new LastImageLoader();
    private int screenBrightness = 0;

    /**
     * True when frames arrive through one-shot callbacks, which onPreviewFrame must re-arm after
     * each frame. False when frames come through the rotating callback buffers.
     */
    private boolean useFrameCallback = false;
    protected FocusController touchFocusController = null;

    private Dialog galleryShortcutDialog = null;

    /**
     * canRotate blocks overlapping rotate taps in the calibration dialog. rotationDegrees
     * accumulates in steps of 90, and previewBitmap is the dialog's working copy, recycled on Done
     * or Cancel.
     */
    private boolean canRotate = true;
    float rotationDegrees = 0;
    Bitmap previewBitmap = null;

    /**
     * Taken from the launch intent in onCreate. MESSAGE_RESUME_PREVIEW acts on the emoji value
     * once, then resets it to 0 so later resumes do not repeat it.
     */
    private int shareReturnType = 0; //shareActivityReturnType

    public boolean flagC = false;
    /**
     * needReopenCamera is set when onPause releases the camera or when the user is sent to system
     * settings. onResume reopens only when it and shouldStartCamera are both true, and
     * onPreviewFrame drops frames while it is set.
     */
    public boolean needReopenCamera = false;
    boolean shouldStartCamera = true;
    private SurfaceHolder surfaceHolder = null;

    public PreviewDisplayManager previewDisplayManager = null;
    public PreviewSizeIsometricView previewSizeView;
    private boolean helpTapped = false;
    /**
     * Three buffers of width*height*3/2 bytes, the size of a 12-bit-per-pixel YUV frame. For
     * example, 960x720 gives 1,036,800 bytes each. bufferIndex picks which buffer is queued to the
     * camera next.
     */
    byte[][] previewBuffers = null;
    int bufferIndex = 0;
    CameraManager captureSettings;
    public AppConfig settingsStore = AppConfig.getInstance();
    /**
     * Set by configurePreviewSize and passed with each frame to filterView.setImage, so they must
     * match the size the camera was told to use.
     */
    public int previewWidth = 0, previewHeight = 0;
    protected LastImageLoadThread lastImageThread;
    /**
     * Held by startPreview and releaseCamera so that stopping and starting the preview never
     * interleave between the camera thread, callbacks and the main thread.
     */
    private Object cameraLock = new Object();

    public boolean isSaving = false;
    public CollageConfig collageConfig = null;

    private OrientationEventListener orientationListener;
    /**
     * -1 until the first sensor reading. Each later reading is rounded by OrientationUtil against
     * the previous value before it reaches the controls and the wave view.
     */
    private int smoothedOrientation = -1;
    private int lastOrientation = 0;

    private com.taldetix.autostamper.setting.FastSelfieSaver fastSelfieSaver;
    private WaveView waveView;

    private TranslateAnimation helpAnimUp;

    private TranslateAnimation helpAnimDown;

    private ImageView helpImage;

    private View helpView;

    private Dialog hintDialog;


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Records the launcher onCreate time for the app start trace under this class name.
        com.google.firebase.perf.metrics.AppStartTrace.setLauncherActivityOnCreateTime(
                "com.taldetix.autostamper.camera.CameraActivity");

        isStarting = true;

        super.onCreate(savedInstanceState);

        CommonUtil.init(getApplicationContext());
        // Holds the capture settings read later: beauty level, timer delay, touch-to-capture and
        // the stored filter index.
        captureSettings = CameraManager.getInstance(getApplicationContext());

        // Stores the screen size in the shared config so other screens can read it.
        Display displayScreen = getWindowManager().getDefaultDisplay();
        settingsStore.displayWidth = displayScreen.getWidth();
        settingsStore.displayHeight = displayScreen.getHeight();

        settingsStore.putLong("last_enter_time", System.currentTimeMillis());

        Intent intent = getIntent();
        String action = intent != null ? intent.getAction():null;
        fromWeb = getIntent().getBooleanExtra("from_web", false);

        // An ACTION_IMAGE_CAPTURE request or a "from_web" launch puts the activity in external
        // mode. Output URIs are collected, fast selfie is turned off, and editor or collage
        // results are returned to the caller instead of staying in the app.
        boolean imageCaptureFromIntent = MediaStore.ACTION_IMAGE_CAPTURE.equals(action);
        if (imageCaptureFromIntent) {
            AnalyticsLogger.logEvent(getApplicationContext(), "third_party_capture");
        }

        if (imageCaptureFromIntent || fromWeb) {
            fromExternalIntent = true;
            // getClipData exists from API 16. The clip URI is added before EXTRA_OUTPUT, so a
            // caller that sends both leaves two entries, which onActivityResult checks for when
            // the first one has a content scheme.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                if (intent.getClipData() != null) {
                    appSettings.addOutputUri(intent.getClipData().getItemAt(0).getUri());
                }
            }
            Uri uri = null;
            if (intent.getExtras() != null) {
                uri = (Uri) intent.getExtras().getParcelable(MediaStore.EXTRA_OUTPUT);
            }
            // A web launch replaces any EXTRA_OUTPUT URI with a new file whose name comes from the
            // current time.
            if (getIntent().getBooleanExtra("from_web", false)) {
                String path = com.melnetor.util.FileNameUtil.createFileName(System.currentTimeMillis());
                uri = Uri.fromFile(new File(path));
            }
            if (uri != null) {
                appSettings.addOutputUri(uri);
            }
        } else {
            // On a normal launch, stored output URIs are cleared so that none left from an earlier
            // external capture are reused.
            showGalleryShortcutIfNeeded();
            appSettings.setCurrentActivity(1);
            appSettings.clearOutputUris();
        }

        // A launch from settings with camera ID 0 or 1 selects that camera and shows the
        // calibration hint dialog. Any other ID keeps the front camera and shows no dialog.
        if (!TextUtils.isEmpty(intent.getStringExtra("is_from_setting"))) {
            int id = intent.getIntExtra("cameraID", 1);
            switch (id) {
                case 0:
                case 1:
                    cameraId = id;
                    showHintDialog();
                    break;
            }
        }

        settingsStore.isExternalCapture = fromExternalIntent;
        // With camera permission already granted, the camera opens on a background thread while
        // the layout inflates. surfaceCreated joins this thread before starting the preview.
        if (AccessChecker.checkCamera(this)) {
            shouldStartCamera = true;
            cameraOpenThread = new CameraOpenThread();
            cameraOpenThread.start();
        }

        com.melnetor.analytics.AnalyticsLogger.init(this);
        // Launch counting runs only while the config reports the launch as not yet counted. A
        // "from_home_to_camera" launch skips the like and total-launch counters.
        if (!settingsStore.isLaunchCounted()) {
            CommonUtil.onAppLaunch();
            if (!getIntent().getBooleanExtra("from_home_to_camera", false)) {
                AppUtil.countLikeLaunch(this);
                AppUtil.recordTotalLaunch(getApplicationContext());
            }
        }

        contentResolver = getContentResolver();
        appSettings.showWatermarkAnim = false;
        // On its first show the watermark animation plays when this is a new version, and the
        // "count" preference is reset to 0. Otherwise it plays only while that count is still 0.
        if (appSettings.isFirstShow("watermark_anim")) {
            SharedPreferences prefs = getSharedPreferences("water", Context.MODE_PRIVATE);
            if (appSettings.isNewVersion) {
                appSettings.showWatermarkAnim = true;
                prefs.edit().putInt("count", 0).apply();
            } else if (prefs.getInt("count", 0) == 0) {
                appSettings.showWatermarkAnim = true;
            }
        }
        if (appSettings.showWatermarkAnim) {
            appSettings.setWatermarkAnimState(1);
        }

        // The layout must be set before initViews looks up views, and before the orientation
        // sensor and controller that use them are created.
        setContentView(R.layout.a4);

        orientationSensor = new OrientationSensor(getApplicationContext(), this);
        orientationSensor.setListener(orientationCallback);

        AppUtil.applyUnlocks(getApplicationContext());
        AppUtil.recordFilterLaunch(this, new AppUtil.Callback() {
        });

        // initViews creates cameraController, so showShopFilterHint and the "filter_use" branch
        // below have to run after it.
        initViews();
        showShopFilterHint();

        shareReturnType = intent.getIntExtra("shareActivityReturnType", 0);
        if (getIntent().getBooleanExtra("filter_use", false)) {
            cameraController.selectDefaultFilter();
            cameraController.showFilterPanel();
        }

        // For a "collage_use" launch, after a 1000 ms delay it clicks view a27 and selects the
        // emoji collage, the same steps the share-return code uses.
        if (getIntent().getBooleanExtra("collage_use", false)){
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.a27).callOnClick();
                    cameraController.selectEmojiCollage();
                }
            },1000l);

        }

    }

    /**
     * Offers the gallery shortcut only when none is installed yet and the
     * "SP_KEY_VERSION_SHORTCUT_GALLERY" key reports a first show.
     */
    protected void showGalleryShortcutIfNeeded() {
        if (!ShortcutUtil.hasShortcut(this) && settingsStore.isFirstShow("SP_KEY_VERSION_SHORTCUT_GALLERY")) {
            showGalleryShortcutDialog();
        }
    }

    /**
     * Builds a two-button dialog. The left button only dismisses it; the right one dismisses it
     * and then installs the shortcut. The message text is restyled after creation with no
     * background and a light grey colour.
     */
    private void showGalleryShortcutDialog() {
        galleryShortcutDialog = com.taldetix.autostamper.dialog.DialogFactory.createDialog(this,
                null,
                getResources().getString(R.string.str_message_galleryshortcut),
                getResources().getString(R.string.str_canceltxt_galleryshortcut),
                getResources().getString(R.string.str_oktxt_galleryshortcut),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (galleryShortcutDialog != null) {
                            galleryShortcutDialog.dismiss();
                        }
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (galleryShortcutDialog != null) {
                            galleryShortcutDialog.dismiss();
                        }
                        openGalleryShortcut();
                    }
                }
        );

        TextView textMessage = (TextView) galleryShortcutDialog.findViewById(R.id.km);
        textMessage.setBackgroundDrawable(null);
        textMessage.setTextColor(Color.parseColor("#c8c8c8"));

        galleryShortcutDialog.show();
    }

    /**
     * The shortcut starts a gallery activity in this package, named by class, with the "short_cut"
     * extra set to true.
     */
    private void openGalleryShortcut() {
        ComponentName componentName = new ComponentName(getPackageName(),
                "com.melnetor.gallery.ShortCutEmptyActivity");
        Intent shortcutIntent = new Intent();
        shortcutIntent.setComponent(componentName);
        shortcutIntent.putExtra("short_cut", true);
        new ShortcutUtil().createShortcut(CameraActivity.this,
                getString(R.string.shortcut),
                shortcutIntent,
                R.drawable.s_,
                false);
    }

    /**
     * Shows the saved calibration shot scaled to about 100x133 dp, rotated by its EXIF orientation
     * and mirrored for a mirrored front camera, so it matches what the user saw. Done stores
     * rotationDegrees as this camera's correction and finishes with RESULT_OK. The degree argument
     * is only logged.
     */
    public void showCapturedPhotoDialog(String filePath, int degree){
        Log.e("camera_degree","" + degree);
        // The hint dialog is only hidden when its button is tapped, so it is dismissed here to
        // keep just one dialog on screen.
        if (hintDialog != null) {
            hintDialog.dismiss();
            hintDialog = null;
        }

        final Dialog dialog = new Dialog(this, R.style.hh);
        dialog.setContentView(R.layout.b2);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // The dialog takes 85% of the screen width; for example, 1080 px gives 918 px.
        params.width = (int) (appSettings.screenWidth * 0.85);
        window.setAttributes(params);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);


        final ImageView photoView = (ImageView) dialog.findViewById(R.id.kg);
        int width = DensityUtil.dpToPx(getApplicationContext(), 100);
        int height = DensityUtil.dpToPx(getApplicationContext(), 133);

        // Bitmap.createBitmap with a matrix builds a new bitmap from the decoded one. An
        // IOException from reading EXIF skips the transform and leaves the image view empty.
        previewBitmap = BitmapUtil.decodeFile(filePath, width, height);
        try {
            Matrix matrix=new Matrix();
            ExifInterface exif = new ExifInterface(filePath);
            int orientation= ExifUtil.getOrientation(exif);
            if(orientation!=0){
                matrix.setRotate(orientation);
            }
            // The flip comes after the EXIF rotation, so the mirror runs along the image's upright
            // horizontal axis.
            if (cameraId == CameraInfo.CAMERA_FACING_FRONT && filterView.isMirror()){
                matrix.postScale(-1.0f, 1.0f);
            }
            previewBitmap = Bitmap.createBitmap(previewBitmap,0,0,previewBitmap.getWidth(),previewBitmap.getHeight(),matrix,true);
            photoView.setImageBitmap(previewBitmap);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Picks the button background by platform level, with one drawable from API 21 and another
        // below it. The same split appears in the hint and permission dialogs.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
            dialog.findViewById(R.id.kf).setBackgroundResource(R.drawable.iw);
        }else{
            dialog.findViewById(R.id.kf).setBackgroundResource(R.drawable.c_);
        }

        dialog.findViewById(R.id.ki).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap adds 90 to rotationDegrees, which becomes the per-camera correction on
                // Done. For a mirrored front preview the rotation sits between two horizontal
                // flips, so the bitmap turns -90 while the stored value still grows by +90.
                // canRotate blocks a second tap until this one has finished.
                try {
                    if (canRotate && null != previewBitmap) {
                        canRotate = false;

                        rotationDegrees = (rotationDegrees + 90) % 360;
                        Matrix matrix = new Matrix();
                        if (cameraId == CameraInfo.CAMERA_FACING_FRONT && filterView.isMirror()) {
                            matrix.setScale(-1.0f, 1.0f);
                        }
                        matrix.postRotate(90);
                        if (cameraId == CameraInfo.CAMERA_FACING_FRONT && filterView.isMirror()) {
                            matrix.postScale(-1.0f, 1.0f);
                        }
                        previewBitmap = Bitmap.createBitmap(previewBitmap, 0, 0, previewBitmap.getWidth(), previewBitmap.getHeight(), matrix, true);
                        photoView.setImageBitmap(previewBitmap);
                        canRotate = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // When previewBitmap is null, for example because decoding failed, Done only closes the
        // dialog. It stores no rotation and does not finish.
        dialog.findViewById(R.id.kj).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if(null != previewBitmap){
                    previewBitmap.recycle();
                    previewBitmap = null;

                    Log.d("camera_degree", "click done : " + rotationDegrees);
                    appSettings.setCameraRotation(cameraId, rotationDegrees);
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });

        // Cancel frees the bitmap and finishes with RESULT_CANCELED, leaving the stored correction
        // unchanged.
        dialog.findViewById(R.id.kf).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(null != previewBitmap) {
                    previewBitmap.recycle();
                    previewBitmap = null;
                }

                dialog.dismiss();
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // Back or another cancel closes the dialog and the activity the same way as the Cancel
        // button.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {

                dialog.dismiss();
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        dialog.show();

    }


    /**
     * Calibration prompt for a launch from settings. Confirming sets openEditorDirect, so
     * saveCapturedPicture sends the JPEG to showCapturedPhotoDialog, and hides this dialog until
     * that dialog dismisses it. takePicture ignores the tap while captureState is still
     * CAMERA_NOT_READY.
     */
    public void showHintDialog() {

        hintDialog = new Dialog(this, R.style.hh);
        hintDialog.setContentView(R.layout.bh);
        hintDialog.setCancelable(true);
        hintDialog.setCanceledOnTouchOutside(false);

        Window window = hintDialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int) (appSettings.screenWidth * 0.85);
        window.setAttributes(params);

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
            hintDialog.findViewById(R.id.mk).setBackgroundResource(R.drawable.iw);
        }else{
            hintDialog.findViewById(R.id.mk).setBackgroundResource(R.drawable.c_);

        }

        hintDialog.findViewById(R.id.ml).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEditorDirect = true;
                takePicture();
                hintDialog.hide();
            }
        });

        hintDialog.findViewById(R.id.mk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                hintDialog.dismiss();
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        hintDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {

                hintDialog.dismiss();
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        hintDialog.show();

    }

    /**
     * A launch from the filter shop selects the default filter and opens the filter panel if it is
     * not already visible.
     */
    private void showShopFilterHint(){
        boolean isFromShop = getIntent().getBooleanExtra("shopNewFilterEn", false);
        if(isFromShop){
            cameraController.selectDefaultFilter();
            if(cameraController.filterPanel.getVisibility() == View.GONE){
                cameraController.showFilterPanel();
            }
        }
    }

    /**
     * Controls are re-enabled first because takePicture disables them for a countdown. After that,
     * back cancels a running countdown, closes the help overlay, or lets the controller close a
     * panel, and only then falls back to the default, which finishes the activity.
     */
    @Override
    public void onBackPressed() {
        cameraController.enableControls();
        if (countdownController.isCounting()) {
            countdownPending = false;
            countdownLayout.setVisibility(View.GONE);
            countdownController.cancel();
        } else if (helpView.getVisibility() == View.VISIBLE) {
            helpView.setVisibility(View.GONE);
        } else if (!cameraController.onBackPressed()) {
            super.onBackPressed();
        }
    }

    /**
     * The order matters here. Pending focus resets go first, then the open thread is joined so a
     * camera opened concurrently is also released. The parameters are read after the preview stops
     * so onResume can reopen with them.
     */
    @Override
    protected void onPause() {
        if (handler != null) {
            handler.removeCallbacks(focusResetRunnable);
        }
        cameraController.flushTracker();
        com.melnetor.filter.FilterManager.release();
        com.melnetor.collage.CollageManager.getInstance(appSettings.appContext).release();
        flashOverlay.setVisibility(View.GONE);
        if (cameraOpenThread != null && cameraOpenThread.isAlive()) {
            AppUtil.joinThread(cameraOpenThread);
        }

        // Drops queued preview messages so nothing calls startPreview after the camera has been
        // released.
        handler.removeMessages(MESSAGE_PREVIEW_READY);
        handler.removeMessages(MESSAGE_RESUME_PREVIEW);
        if (cameraDevice != null) {
            releaseCamera();
            cameraParameters = cameraDevice.getParameters();
            com.melnetor.util.CameraHolder.getInstance().release();
            previewBuffers = null;
            cameraDevice = null;
            needReopenCamera = true;
            shouldStartCamera = true;
        }

        orientationSensor.disable();
        if (countdownController != null) {
            if (countdownController.isCounting()) {
                countdownController.cancel();
            }
        }
        // Rendering pauses and the orientation listeners turn off for as long as the activity is
        // in the background.
        filterView.pauseRender();
        onPauseTasks();
        super.onPause();
        if (orientationListener != null) {
            orientationListener.disable();
        }
    }


    /**
     * The first resume after onCreate does not reopen the camera, because needReopenCamera is
     * false until onPause releases it. Beauty processing is turned off on every resume, and
     * MESSAGE_RESUME_PREVIEW starts the loop that waits for the filter surface.
     */
    @Override
    protected void onResume() {
        com.google.firebase.perf.metrics.AppStartTrace.setLauncherActivityOnResumeTime(
                "com.taldetix.autostamper.camera.CameraActivity");

        cameraController.onResume();
        isSaving = false;

        Log.d("DelayCaptureThread", "on resume");
        if (AccessChecker.checkStorage(this)) {
            shouldStartCamera = true;
        }

        // shouldStartCamera is cleared before the thread starts, so another resume does not open a
        // second camera before this open completes.
        if (needReopenCamera && shouldStartCamera) {
            shouldStartCamera = false;
            cameraOpenThread = new CameraOpenThread();
            cameraOpenThread.start();
            needReopenCamera = false;
        }

        orientationSensor.enable();

        loadLastImageThumbnail();

        BeautyUtil.beautifyUnInit();
        BeautyUtil.setBeautyEnabled(false);

        filterView.resumeRender();
        onResumeTasks();

        super.onResume();
        if (orientationListener != null) {
            orientationListener.enable();
        }

        handler.sendEmptyMessage(MESSAGE_RESUME_PREVIEW);

    }

    /**
     * Releases the controller and logs the capture count on every finish path, including finishes
     * started from dialogs and results.
     */
    @Override
    public void finish() {
        if (cameraController != null) {
            cameraController.release();
        }
        HashMap<String, String> param = new HashMap<String,String>();
        param.put("capture_count", "" + captureCount);
        com.melnetor.analytics.AnalyticsLogger.logEvent(appSettings.appContext, "camera_count_capture", param);

        super.finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    /**
     * onAutoFocus posts this 1 s after a tap focus. MESSAGE_PREVIEW_READY runs it directly when no
     * saved parameters need restoring.
     */
    private Runnable focusResetRunnable = new Runnable() {
        @Override
        public void run() {
            if (touchFocusController != null) {
                touchFocusController.resetFocus(cameraDevice);
            }
        }
    };

    /**
     * Builds the view graph. The focus controller and previewDisplayManager exist before any
     * preview can start, because setDisplayOrientation uses both. The controller is created before
     * the beauty level and root view are applied.
     */
    public void initViews() {
        touchFocusController = new FocusController(getApplicationContext());
        FocusRenderView focusView = (FocusRenderView) findViewById(R.id.f3);
        touchFocusController.setRenderView(focusView);
        surfaceLayout = (SurfaceLayout) findViewById(R.id.ey);
        filterView = (CameraFilterView) findViewById(R.id.ez);
        filterView.setScaleToFit(true);

        flashOverlay = findViewById(R.id.f0);
        hintOverlay = findViewById(R.id.f4);

        countdownController = new CountdownController(countdownListener);
        countdownLayout = (RelativeLayout) findViewById(R.id.f5);
        countdownText = (MyRotateTextView) findViewById(R.id.f6);

        surfaceLayout.addSurfaceCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceHolder = null;
            }

            // Joins the open thread so cameraDevice is set if an open is in flight. If
            // MESSAGE_PREVIEW_READY has already started the preview, the captureState check makes
            // this call return early.
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceHolder = holder;
                AppUtil.joinThread(cameraOpenThread);
                if (cameraDevice != null) {
                    startPreview();
                }
            }

            // Hands the new surface to the camera without restarting the preview.
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format,
                                       int width, int height) {
                surfaceHolder = holder;
                if (cameraDevice != null) {
                    cameraDevice.setPreviewDisplay(surfaceHolder);
                }
                PerfTrace.log("CameraActivity", "surfaceChanged");
            }
        });
        TouchControlView touchControl = (TouchControlView) findViewById(R.id.f1);
        touchControl.setFocusEnabled(true);
        touchControl.setGestureEnabled(true);
        touchControl.setTouchControlListener(this);

        previewSizeView = (PreviewSizeIsometricView) findViewById(R.id.f2);

        initHelpAnimation();

        initCameraController();
        // Beauty levels map to a strength in steps of 0.25; for example, level 2 gives 0.5 and
        // level 4 gives 1.0.
        filterView.setBeauty(captureSettings.getBeautyLevel()*0.25f);

        // The controller's own view tree fills the root layout above the preview views.
        RelativeLayout root = (RelativeLayout) findViewById(R.id.f9);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        root.addView(cameraController.getRootView(), params);

        showHelpGuide();

        overlayLayout = (RelativeLayout) findViewById(R.id.f7);
        // bottomRectHeight is the space left below the preview. For example, a 1920 px tall screen with
        // rect.top 240 and height 1440 gives 240. Night mode is on when the preview starts at the
        // top edge.
        FilterView.PreviewDisplayRectDoneListener displayRectListener = new FilterView.PreviewDisplayRectDoneListener() {

            @Override
            public void onPreviewDisplayRectDone(RectF rect) {
                touchFocusController.setPreviewRect(rect);
                previewSizeView.setVisibility(View.VISIBLE);

                previewSizeView.setPreviewRect(rect);
                int height = getApplicationContext().getResources().getDisplayMetrics().heightPixels;
                int bottomRectHeight = (int) (height - rect.height()- rect.top);
                cameraController.adjustPreviewLayout(bottomRectHeight, (int) rect.height(), height);
                if (rect.top == 0) {
                    cameraController.setNightMode(true);
                } else {
                    cameraController.setNightMode(false);
                }
            }

        };
        // When effects are on, frames pass through the filter view, so it reports the drawn
        // rectangle. Otherwise previewDisplayManager reports it.
        previewDisplayManager = new PreviewDisplayManager(surfaceLayout, filterView, handler);
        if (previewDisplayManager.isEffectEnabled()) {
            filterView.setPreviewDisplayRectDoneListener(displayRectListener);
        } else {
            previewDisplayManager.setPreviewDisplayRectDoneListener(displayRectListener);
        }

        // Unknown readings, when the device lies flat, are ignored so the last rounded orientation
        // stays in effect.
        orientationListener = new OrientationEventListener(this) {

            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                    return;
                }
                smoothedOrientation = OrientationUtil.roundOrientation(orientation, smoothedOrientation);
                updateOrientation();
            }
        };

        waveView = (WaveView) findViewById(R.id.a24);

        // Blocks this thread until the shared initialisation finishes. Interruption is only logged
        // and setup continues.
        if (InitWaiter.getInstance(getApplicationContext()).isWaiting()) {
            try {
                InitWaiter.getInstance(getApplicationContext()).await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The help overlay shows when the launch action is not ACTION_MAIN, or help is forced, and the
     * "help_camera" key reports a first show.
     */
    protected void showHelpGuide() {
        if ((!Intent.ACTION_MAIN.equals(getIntent().getAction()) || settingsStore.forceHelp) && settingsStore.isFirstShow("help_camera")) {
            helpView.setVisibility(View.VISIBLE);
            helpImage.startAnimation(helpAnimUp);
        }
    }

    /**
     * Passes the rounded orientation to the controller and the wave view so their contents rotate
     * with the device.
     */
    protected void updateOrientation() {
        cameraController.updateOrientation(smoothedOrientation);
        Log.v("CameraActivity", "setChangeOrientation:" + smoothedOrientation);
        waveView.setOrientation(smoothedOrientation);
    }

    protected void initCameraController() {
        if (cameraController == null) {
            cameraController = new CameraControls(this, this.filterView);
        }
    }

    /**
     * The first tap on the help overlay switches to the horizontal hint and its animation, and the
     * second tap hides it. helpAnimUp moves the image from 20% below to 20% above its own height,
     * and helpAnimDown moves it from 20% left to 20% right, each over 1000 ms and repeating
     * without end.
     */
    private void initHelpAnimation() {
        helpView = findViewById(R.id.f_);
        helpImage = (ImageView) helpView.findViewById(R.id.s7);
        final TextView hintText = (TextView) helpView.findViewById(R.id.s6);
        helpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (helpTapped) {
                    v.setVisibility(View.GONE);
                } else {
                    helpTapped = true;
                    helpImage.setImageResource(R.drawable.si);
                    hintText.setText(getString(R.string.help_guide_hint_horizontal));
                    helpImage.startAnimation(helpAnimDown);
                }
            }
        });

        helpAnimUp = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0.2f, Animation.RELATIVE_TO_SELF, -0.2f
        );
        helpAnimUp.setDuration(1000);
        helpAnimUp.setRepeatCount(Animation.INFINITE);
        helpAnimUp.setFillAfter(true);

        helpAnimDown = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, -0.2f, Animation.RELATIVE_TO_SELF, 0.2f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f
        );
        helpAnimDown.setDuration(1000);
        helpAnimDown.setRepeatCount(Animation.INFINITE);
    }

    /**
     * Runs only from CAMERA_NOT_READY with a camera, so repeated calls from surfaceCreated,
     * MESSAGE_PREVIEW_READY and the capture restarts start the preview once. An exception before
     * preview start leaves the state at CAMERA_NOT_READY, so a later call can try again.
     */
    private synchronized void startPreview() {
        synchronized (cameraLock) {
            if (captureState != CAMERA_NOT_READY || cameraDevice == null) {
                return;
            }

            Log.d("startpreview", "startpreview");

            configurePreviewSize();

            // Continuous-picture focus is cancelled so the autofocus that takePicture starts
            // begins cleanly.
            Parameters params = cameraDevice.getParameters();
            if (params != null &&
                    Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(cameraDevice.getParameters().getFocusMode())) {
                cameraDevice.cancelAutoFocus();
            }

            try {
                setDisplayOrientation(cameraId);
                cameraDevice.setPreviewDisplay(surfaceHolder);
                cameraDevice.startPreview();
                captureState = CAMERA_CAPTURE_READY;
                settingsStore.flashSupported = supportsFlashModes();
                // The front camera's flash button stays enabled even without hardware flash,
                // because the front flash is a full-screen white overlay.
                cameraController.flashButton.setEnabled(cameraId == CameraInfo.CAMERA_FACING_FRONT || settingsStore.flashSupported);
                cameraController.onPreviewStarted();

                // Devices flagged by DeviceUtil light the front flash through torch mode; all
                // others apply the selected mode, which setFlashMode skips when flash is
                // unsupported.
                if (cameraId == CameraInfo.CAMERA_FACING_FRONT &&
                        DeviceUtil.needsTorchForFlash() && flashModes[flashModeIndex].equals(Parameters.FLASH_MODE_ON)) {
                    turnOnTorch();
                } else {
                    setFlashMode(flashModes[flashModeIndex]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Default face rectangle covering the middle half of the frame, until the filter view
            // supplies one.
            filterView.setFaceRect(new RectF(0.25f, 0.25f, 0.75f, 0.75f));

            // Some devices get one-shot callbacks that onPreviewFrame re-arms. Others use three
            // reusable buffers, reallocated only when missing or smaller than one frame, with one
            // queued at a time and the next queued after each frame.
            if (DeviceUtil.useOneShotPreview()) {
                useFrameCallback = true;
                cameraDevice.setOneShotPreviewCallback(this);
            } else {
                useFrameCallback = false;

                if (previewBuffers == null || previewBuffers[0].length < previewWidth * previewHeight * 3 / 2) {
                    Log.d("startpreview", "try_new buffer");
                    previewBuffers = new byte[][]{
                            new byte[previewWidth * previewHeight * 3 / 2],
                            new byte[previewWidth * previewHeight * 3 / 2],
                            new byte[previewWidth * previewHeight * 3 / 2],
                    };
                }

                cameraDevice.addCallbackBuffer(previewBuffers[bufferIndex]);
                cameraDevice.setPreviewCallbackWithBuffer(this);
            }
        }
    }
    /**
     * The camera gets the computed display orientation, for example 90. For the front camera, the
     * filter view, display manager and focus controller get 180 more, so 90 becomes 270, together
     * with the mirror settings.
     */
    private void setDisplayOrientation(int camId) {

        int degrees = com.melnetor.util.CameraUtil.getDisplayOrientation(com.melnetor.util.CameraUtil.getDisplayRotation(this), camId);
        degrees = degrees % 360;
        PerfTrace.log("CameraActivity", "displayOrientation=%d", degrees);
        displayOrientation = degrees;
        cameraDevice.setDisplayOrientation(displayOrientation);
        boolean mirrorFocus = true;
        if (camId == CameraInfo.CAMERA_FACING_FRONT) {

            degrees += 180;
            filterView.setRotation(degrees, true, settingsStore.isFrontMirror());
        } else {
            filterView.setRotation(degrees, false, false);
            mirrorFocus = false;
        }

        previewDisplayManager.setRotation(degrees);

        touchFocusController.setDisplayOrientation(degrees);
        touchFocusController.setMirror(mirrorFocus);

    }

    /**
     * Torch mode stands in for a front flash on devices that DeviceUtil flags.
     */
    public void turnOnTorch() {
        if (cameraDevice != null) {
            Camera.Parameters parameters = cameraDevice.getParameters();
            parameters.setFlashMode(Parameters.FLASH_MODE_TORCH);
            cameraDevice.setParameters(parameters);
        }
    }

    /**
     * Returns without change when flash is unsupported, that is, when the camera reports one flash
     * mode or none.
     */
    public void setFlashMode(String mode) {
        if (!settingsStore.flashSupported || cameraDevice == null) {
            return;
        }

        Parameters params = cameraDevice.getParameters();
        if (params != null) {
            Log.e("guochao", "setFlashMode");
            params.setFlashMode(mode);
            cameraDevice.setParameters(params);
        }

    }

    private View flashOverlay;

    /**
     * A front camera using flash gets a warm white overlay at full window brightness, and the
     * system brightness is saved first so onPictureTaken can restore it. In every other case a
     * plain white overlay is drawn at the given alpha.
     */
    public void showFlashOverlay(float alpha) {
        flashOverlay.setAlpha(alpha);
        if (cameraId == CameraInfo.CAMERA_FACING_FRONT && shouldUseFlash()) {
            flashOverlay.setBackgroundColor(Color.parseColor("#fffdf5"));
            readScreenBrightness();
            Log.e("guochao", "" + screenBrightness);
            setWindowBrightness(255);
        } else {
            flashOverlay.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
        }
        flashOverlay.setVisibility(View.VISIBLE);
    }

    private void hideFlashOverlay() {
        flashOverlay.setVisibility(View.GONE);
    }

    /**
     * Stops the preview and returns the state to CAMERA_NOT_READY so startPreview can run again.
     * Closing the camera is left to CameraHolder, which the callers release separately. Errors
     * from cancelling autofocus are ignored.
     */
    protected void releaseCamera() {
        synchronized (cameraLock) {
            if (cameraDevice != null) {
                try {
                    cameraDevice.cancelAutoFocus();
                } catch (Exception e) {}
                cameraDevice.stopPreview();
                captureState = CAMERA_NOT_READY;
            }
        }
    }

    /**
     * Stores the sensor orientation that getJpegOrientation uses when each shot is taken.
     */
    private OrientationSensor.Listener orientationCallback = new OrientationSensor.Listener() {

        @Override
        public void onOrientationChanged(int orientation) {
            deviceOrientation = orientation;
            Log.e("xff","orientation:"+deviceOrientation);
        }
    };

    /**
     * Rotates through the three buffers, 0 to 1 to 2 and back to 0, queueing the next one so the
     * camera always has a free buffer to fill.
     */
    private void switchPreviewBuffer() {
        if (previewBuffers == null) {
            return;
        }
        bufferIndex = (bufferIndex + 1) % previewBuffers.length;
        if (cameraDevice != null) {
            cameraDevice.addCallbackBuffer(previewBuffers[bufferIndex]);
        }
    }

    /**
     * The callback is re-armed or the next buffer queued before the effect check, so frames keep
     * coming even while effects are off. Only frames with effects on are handed to the filter
     * view.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Log.v("CameraActivity", "onPreviewFrame");
        if(needReopenCamera) {
            return;
        }

        if (cameraDevice != null && useFrameCallback) {
            cameraDevice.setOneShotPreviewCallback(this);
        } else {
            switchPreviewBuffer();
        }

        if (previewDisplayManager == null || !previewDisplayManager.isEffectEnabled()) {
            return;
        }

        filterView.setImage(data, previewWidth, previewHeight);
    }

    public boolean isOpeningCamera() {
        return cameraOpenThread != null;
    }

    /**
     * Needs at least two cameras. The current camera is released and the other one opened on a new
     * thread, whose MESSAGE_PREVIEW_READY starts the preview.
     */
    public void switchCamera() {
        if (Camera.getNumberOfCameras() < 2) {
            return;
        }
        releaseCamera();
        if (cameraDevice != null) {
            cameraDevice.addCallbackBuffer(null);
            com.melnetor.util.CameraHolder.getInstance().release();
            cameraDevice = null;
        }
        if (cameraDevice == null) {
            if (cameraId == CameraInfo.CAMERA_FACING_BACK) {
                cameraId = CameraInfo.CAMERA_FACING_FRONT;
            } else {
                cameraId = CameraInfo.CAMERA_FACING_BACK;
            }
            cameraOpenThread = new CameraOpenThread();
            cameraOpenThread.start();
        }
    }
    /**
     * Infinity, fixed and EDOF focus modes count as no autofocus, and so does one excluded model.
     * Errors while reading parameters also give false, which makes takePicture capture at once.
     */
    private boolean supportsAutoFocus() {
        if (!Build.MODEL.equalsIgnoreCase("GT-N7100")) {
            try {
                String focusMode = cameraDevice.getParameters().getFocusMode();
                return !focusMode.equals("infinity") && !focusMode.equals("fixed")
                        && !focusMode.equals("edof");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Ignored until the preview has started. A storage directory that cannot be created shows a
     * toast and resets the shutter.
     */
    public void takePicture() {
        if (captureState == CAMERA_NOT_READY) {
            return;
        }

        if (!ensureDirectoryExists(StorageUtil.DIRECTORY)){
            ToastUtil.show(this, R.string.text_no_sdcard);
            cameraController.resetCaptureButton(true);
            return;
        }

        // With a timer enabled, the first press starts the countdown and returns. A later call
        // while it is counting, either a second press or the final tick, clears countdownPending,
        // cancels the countdown and falls through to the capture below.
        if (countdownController.isEnabled()) {
            countdownPending = !countdownController.isCounting();
            cameraController.disableControls();
            if (!countdownController.isCounting()) {
                countdownController.start();
                cameraController.resetCaptureButton(true);
                return;
            }
            if (countdownLayout.getVisibility() == View.VISIBLE) {
                countdownLayout.setVisibility(View.GONE);
            }
            isSaving = true;
            countdownController.cancel();
        }

        // CAPTURE_PHOTO (a tap focus has already finished), or no autofocus, captures at once.
        // FOCUSING waits for onAutoFocus. CAPTURE_READY starts autofocus, and onAutoFocus then
        // sees WAIT_CAPTURING and captures. In CAPTURING or WAIT_CAPTURING the call does nothing.
        if (captureState == CAMERA_CAPTURE_PHOTO ||
                (!supportsAutoFocus() && captureState == CAMERA_CAPTURE_READY)) {
            cameraController.disableControls();
            isSaving = true;
            triggerCapture(this);
        } else if (captureState == CAMERA_FOCUSING) {
            captureState = CAMERA_WAIT_CAPTURING;
        } else if (captureState == CAMERA_CAPTURE_READY) {
            requestAutoFocusCapture();
            captureState = CAMERA_WAIT_CAPTURING;
        }
    }


    /**
     * True only for the front camera with flash set to on. On torch devices it turns false once
     * the torch mode is active, so no screen flash is added. The back camera uses the hardware
     * flash mode and always gives false.
     */
    public boolean shouldUseFlash() {
        if (cameraDevice != null) {
            Camera camera = cameraDevice.getCamera();
            if (camera == null || camera.getParameters() == null){
                return false;
            }

            String flashMode = camera.getParameters().getFlashMode();
            Log.e("guochao","flashMode=" +flashMode);
            if (DeviceUtil.needsTorchForFlash()) {
                if (cameraId == CameraInfo.CAMERA_FACING_FRONT
                        && flashModes[flashModeIndex]
                        .equals(Parameters.FLASH_MODE_ON) && !(flashMode.equals(Parameters.FLASH_MODE_TORCH))) {
                    return true;
                }
                return false;
            }else {
                if (cameraId == CameraInfo.CAMERA_FACING_FRONT
                        && flashModes[flashModeIndex]
                        .equals(Parameters.FLASH_MODE_ON)) {
                    return true;
                }
                return false;
            }
        }

        return false;
    }

    /**
     * The state must be FOCUSING before autoFocus is called, so that onAutoFocus can tell a tap
     * focus from a focus made for a capture.
     */
    private void requestAutoFocusCapture() {
        captureState = CAMERA_FOCUSING;
        cameraDevice.autoFocus(this);
    }

    /**
     * The shot runs after 1000 ms when the front screen flash is up, otherwise at once. Before it,
     * the runnable picks the picture size, sets the JPEG rotation, detaches preview callbacks and
     * freezes the filter view on its last frame. Returns false and re-enables controls when a
     * capture is already running or no camera is open.
     */
    protected boolean triggerCapture(final PictureCallback jpegHandler) {
        boolean success = false;
        Log.e("guochao", "camera=======");
        if (captureState != CAMERA_CAPTURING && cameraDevice != null) {
            // The state is set before the shot is posted, so a second trigger during the flash
            // delay is blocked by the CAPTURING check.
            captureState = CAMERA_CAPTURING;

            if (shouldUseFlash()) {
                showFlashOverlay(1f);
            }

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (cameraDevice != null) {
                        Camera.Parameters params = cameraDevice.getParameters();
                        params.getPictureSize();
                        Size bestSize = chooseBestPictureSize(params);
                        if(null != bestSize){
                            params.setPictureSize(bestSize.width, bestSize.height);
                        }
                        // The stored calibration is added to the sensor-based rotation and the sum
                        // is normalised. For example, 270 + 180 gives 450, and (450 + 360) % 360 =
                        // 90.
                        picOrientation = com.melnetor.util.CameraUtil.getJpegOrientation(cameraId,deviceOrientation);
                        picOrientation += appSettings.getCameraRotation(cameraId);
                        picOrientation = (picOrientation + 360) % 360;

                        Log.e("camera_degree","capture mPicOrientation" + picOrientation);
                        // Multi-cell collages ignore the device tilt: the rotation is the
                        // calibration plus the JPEG orientation at 0 degrees, taken mod 360.
                        if(collageConfig != null && collageConfig.getCellCount() > 1){
                            int orientationActual = (int) appSettings.getCameraRotation(cameraId);
                            orientationActual += com.melnetor.util.CameraUtil.getJpegOrientation(cameraId,0);
                            orientationActual = orientationActual % 360;
                            params.setRotation(orientationActual);
                        }else{
                            params.setRotation(picOrientation);
                        }
                        cameraDevice.setParameters(params);
                        cameraDevice.setPreviewCallbackWithBuffer(null);
                        filterView.freezePreview();
                        cameraDevice.takePicture(null, null, null, jpegHandler);
                        // The face rectangle is read at shutter time, so the editor and collage
                        // screens receive the one matching this shot.
                        faceRect = filterView.getFaceRect();
                    }
                }
            }, (cameraId == CameraInfo.CAMERA_FACING_FRONT && shouldUseFlash()) ? 1000:0);
            success = true;
        } else {
            cameraController.enableControls();
            isSaving = false;
            Log.d("DelayCaptureThread", "error cap");
        }
        return success;
    }

    /**
     * A camera must report more than one flash mode to count, so a list with only "off" means no
     * flash.
     */
    private boolean supportsFlashModes() {
        boolean supported = false;
        if (cameraDevice != null) {
            List<String> flashModes = new FlashModeResolver()
                    .getSupportedFlashModes(cameraDevice.getParameters());
            supported = (flashModes != null && flashModes.size() > 1);
        }
        return supported;
    }

    /**
     * Keeps 4:3 sizes, sorts them widest first, then scans from the narrowest up and returns the
     * first width at or above the minimum. Example with screen width 1080: sizes 4000, 2048, 1280
     * and 640 wide give 2048x1536 for a single shot (minimum 1600) and 2048x1536 for a collage
     * (minimum 1024). Without a match it returns the widest 4:3 size, or the first supported size
     * when none is 4:3.
     */
    private Camera.Size chooseBestPictureSize(Camera.Parameters params) {
        List<Camera.Size> sizes = params.getSupportedPictureSizes();
        if (sizes == null) {
            return null;
        }

        List<Camera.Size> resolutionList = new ArrayList<Camera.Size>();

        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            double inverseRatio = (double) size.height / size.width;
            if (Math.abs(ratio - targetAspectRatio) > 0.001
                    && Math.abs(inverseRatio - targetAspectRatio) > 0.001) {
                continue;
            }
            resolutionList.add(size);
        }

        Collections.sort(resolutionList, new Comparator<Camera.Size>() {

            @Override
            public int compare(Camera.Size lhs, Camera.Size rhs) {
                return rhs.width - lhs.width;
            }
        });

        boolean isMultiCellCollage = collageConfig != null && collageConfig.getCellCount() > 1;
        if (isMultiCellCollage){
            int     minWidth = (appSettings.screenWidth <= 480)? 640 : 1024 ;
            for (int i = resolutionList.size() - 1; i >= 0; i--) {
                Camera.Size size = resolutionList.get(i);
                if (size.width >= minWidth) {
                    return size;
                }
            }
        }else {
            int minWidth = (appSettings.screenWidth <= 480) ? 1280 : 1600;
            for (int i = resolutionList.size() - 1; i >= 0; i--) {
                Camera.Size size = resolutionList.get(i);
                if (size.width >= minWidth) {
                    return size;
                }
            }
        }

        if (resolutionList.size() > 0) {
            return resolutionList.get(0);
        }
        return sizes.get(0);
    }

    /**
     * The chosen size is written to the camera and stored, because onPreviewFrame and the buffer
     * sizes depend on previewWidth and previewHeight.
     */
    private void configurePreviewSize() {
        Camera.Parameters params = cameraDevice.getParameters();
        if (params != null) {
            Camera.Size size = chooseBestPreviewSize(params);
            params.setPreviewSize(size.width, size.height);
            cameraDevice.setParameters(params);
            previewWidth = size.width;
            previewHeight = size.height;
            previewDisplayManager.setPreviewSize(previewWidth, previewHeight);
        }
    }

    /**
     * Keeps 4:3 sizes, sorted widest first, and returns the first whose height fits
     * getPreviewMaxSide. For example, with a limit of 720, 1440x1080 is skipped and 960x720 is
     * chosen. Without a match it returns the first supported size.
     */
    private Camera.Size chooseBestPreviewSize(Camera.Parameters params) {
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();
        List<Camera.Size> resolutionList = new ArrayList<Camera.Size>();

        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            double inverseRatio = (double) size.height / size.width;
            if (Math.abs(ratio - targetAspectRatio) > 0.001
                    && Math.abs(inverseRatio - targetAspectRatio) > 0.001) {
                continue;
            }
            resolutionList.add(size);
        }

        Collections.sort(resolutionList, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size lhs, Camera.Size rhs) {
                return rhs.width - lhs.width;
            }
        });

        int previewMaxSide = getPreviewMaxSide();
        for (Camera.Size size : resolutionList) {
            if (size.height <= previewMaxSide) {
                return size;
            }
        }

        return sizes.get(0);
    }

    /**
     * The shorter screen side, capped at 720; for example, 1080x1920 gives 720 and 480x800 gives
     * 480.
     */
    protected int getPreviewMaxSide() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenMaxSide = Math.min(size.x, size.y);
        return screenMaxSide <= 720 ? screenMaxSide : 720;
    }

    /**
     * After a screen flash the overlay is removed and the saved brightness restored. Otherwise a
     * half-white flash shows for 100 ms as capture feedback. The preview is then stopped before
     * the JPEG is saved.
     */
    @Override
    public void onPictureTaken(final byte[] data, final Camera camera) {

        if (shouldUseFlash()) {
            hideFlashOverlay();
            setWindowBrightness(screenBrightness);
        } else {
            showFlashOverlay(0.5f);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideFlashOverlay();
                }
            }, 100);
        }

        if (null != countdownController && countdownController.isCounting()){
            countdownController.setCounting(false);
        }

        releaseCamera();

        saveCapturedPicture(data);
    }

    /**
     * There are three routes. Fast selfie mode saves in the background and restarts the camera
     * here. A calibration shot goes to showCapturedPhotoDialog. Any other shot is stored and sent
     * to the editor, or added to the collage.
     */
    protected void saveCapturedPicture(byte[] data) {
        if (tryFastSelfieSave(data)){
            if(appSettings.isSaveOriginal()){
                long dateTaken = System.currentTimeMillis();
                String filename = com.melnetor.util.FileNameUtil.createFileName(dateTaken);
                StorageUtil.prepare();
                try {
                    StorageUtil.addImage(getContentResolver(),
                            filename, dateTaken, null, data, 0, 0);
                } catch (Exception e) {
                    ToastUtil.show(settingsStore.appContext, R.string.file_save_failed);
                }
            }
            // The camera is reopened on this thread by calling run() directly, so cameraDevice is
            // set before the saved parameters go back on and the preview restarts. The
            // MESSAGE_PREVIEW_READY that run() also posts reapplies those parameters later and
            // finds the preview already running.
            captureState = CAMERA_NOT_READY;
            if (cameraDevice != null) {
                cameraParameters = cameraDevice.getParameters();
            }
            com.melnetor.util.CameraHolder.getInstance().release();
            cameraOpenThread = new CameraOpenThread();
            cameraOpenThread.run();
            cameraDevice.setParameters(cameraParameters);
            startPreview();
            filterView.unfreezePreview();
            cameraController.enableControls();
            cameraController.resetCaptureButton(false);
        } else {
            if (isFastSelfieMode()) {
                cameraController.setCaptureButtonEnabled(true);
            }
            // Calibration shots go to the app's private files directory, named by the current
            // time, and are never added to the gallery.
            if (openEditorDirect) {
                String filePath = getFilesDir().getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg";
                CommonUtil.saveToFile(data, filePath);
                showCapturedPhotoDialog(filePath, getFilterDegree());
            } else {
                Uri uri = null;
                String filePath = null;
                // With "save original" on, the JPEG is added to shared storage, and uri stays null
                // if that fails. Otherwise it is written to a private temporary file named after
                // the collage cell index, such as "0.jpg".
                if(appSettings.isSaveOriginal()){
                    long dateTaken = System.currentTimeMillis();
                    filePath = com.melnetor.util.FileNameUtil.createFileName(dateTaken);
                    StorageUtil.prepare();
                    try {
                        uri = StorageUtil.addImage(getContentResolver(),
                                filePath, dateTaken, null, data, 0, 0);
                    } catch (Exception e) {
                        ToastUtil.show(settingsStore.appContext, R.string.file_save_failed);
                    }
                } else{
                    filePath = getFilesDir().getAbsolutePath() + "/" + collageIndex + ".jpg"; // 临时文件
                    CommonUtil.saveToFile(data, filePath); // 保存到临时文件
                    uri = Uri.fromFile(new File(filePath));
                }
                AppUtil.recordCapture(getApplicationContext());

                if (collageConfig != null && collageConfig.getCellCount() > 1) {
                    collageCapture(uri);
                }else {
                    openEditor(uri, filePath);
                }
            }
        }
    }

    /**
     * Returns true when the directory exists after mkdirs, including when it existed already; a
     * null path gives false.
     */
    public boolean ensureDirectoryExists(String dirPath) {
        if (dirPath == null) {
            return false;
        }
        File directory = new File(dirPath);
        directory.mkdirs();
        return directory.exists();
    }


    /**
     * Passes the filter, effect values, camera, mirror, rotation and face data to the editor. The
     * aspect extra is sent only for single-cell collage configs, and errors while reading it are
     * ignored. Analytics errors are swallowed so they never block the editor launch.
     */
    protected void openEditor(Uri uri, String path) {
        Intent editorIntent = new Intent(this, PreEditorActivity.class);
        editorIntent.setData(uri);
        com.melnetor.filter.Filter filter = filterView.getFilter();
        if (filter != null) {
            editorIntent.putExtra("filter", filter.getPath());
        }
        if (collageConfig != null && collageConfig.getCellCount() <= 1) {
            try {
                editorIntent.putExtra("aspect", (float) collageConfig.getAspectRatio(collageIndex));
            } catch (Exception e) {
            }
        }

        int degree = getFilterDegree();
        editorIntent.putExtra("strength", filterView.getStrength());
        editorIntent.putExtra("blur", filterView.getBlur());
        editorIntent.putExtra("vignette", filterView.getVignette());
        editorIntent.putExtra("brightness", filterView.getBrightness());
        editorIntent.putExtra("beauty", filterView.getBeauty());
        editorIntent.putExtra("mirror", filterView.isMirror());
        editorIntent.putExtra("cameraId", cameraId);
        editorIntent.putExtra("filterDegree", degree);
        editorIntent.putExtra("height_top_offset", previewSizeView.getTopOffset());
        editorIntent.putExtra("camera_start_from_what_intent", fromExternalIntent);
        editorIntent.putExtra("particles", filterView.getParticles());
        editorIntent.putExtra("faceRect", faceRect);
        editorIntent.putExtra("deviceRotation", deviceOrientation);
        editorIntent.putExtra("settingact_openeffect", previewDisplayManager.isEffectEnabled());

        startActivityForResult(editorIntent, REQUEST_CODE_EDITOR);
        captureCount++;

        try{
            HashMap<String, String> param = new HashMap<String,String>();
            param.put("filter_name", filterView.getFilter().getName());
            param.put("filter_strength", filterView.getStrength() + "");
            param.put("beauty_strength", filterView.getBeauty()+"");
            param.put("blur", filterView.getBlur() + "");
            param.put("vignette", filterView.getVignette() + "");
            param.put("aspect_ratio", collageConfig.getRatioLabel() + "");
            com.melnetor.analytics.AnalyticsLogger.logEvent(appSettings.appContext, "camera_click_capture_part1", param);

            HashMap<String, String> params = new HashMap<String,String>();
            params.put("camera_id", cameraId + "");
            params.put("flash", flashModes[flashModeIndex]);
            params.put("delay_time", captureSettings.getTimerDelay() + "");
            params.put("touch_capture", captureSettings.isTouchScreen() ? "on" : "off");
            params.put("save_origin", appSettings.isSaveOriginal() + "");
            params.put("water_mark", appSettings.isWatermarkEnabled() + "");
            params.put("is_mirror", filterView.isMirror()+"");
            com.melnetor.analytics.AnalyticsLogger.logEvent(appSettings.appContext, "camera_click_capture_part2", params);
        }catch(Exception e){
        }
    }

    /**
     * Cell arrays are allocated when none exist yet or when a fresh round starts at cell 0, so a
     * retake overwrites just its own cell. For example, in a 3-cell round, shots at index 0 and 1
     * restart the preview and advance the index, and the shot at index 2, or any retake, opens the
     * collage screen.
     */
    private void collageCapture(Uri uri) {
        int collageCount = collageConfig.getCellCount();
        if (beauties == null || (collageIndex == 0 && !isRetake)) {
            beauties = new float[collageCount];
            blurs = new float[collageCount];
            brightnesses = new float[collageCount];
            strengths = new float[collageCount];
            vignettes = new float[collageCount];
            mirrors = new boolean[collageCount];
            filterDegrees = new int[collageCount];
            photoUris = new Uri[collageCount];
            particles = new float[collageCount][];
            cameraIds = new int[collageCount];
            collageFaceRects = new RectF[collageCount];
            filters = new String[collageCount];
        }
        beauties[collageIndex] = filterView.getBeauty();
        blurs[collageIndex] = filterView.getBlur();
        brightnesses[collageIndex] = filterView.getBrightness();
        strengths[collageIndex] = filterView.getStrength();
        vignettes[collageIndex] = filterView.getVignette();
        mirrors[collageIndex] = filterView.isMirror();
        // Collage cells always record a filter degree of 0, because their JPEG rotation already
        // ignores the device tilt.
        if (filterDegrees != null) {
            filterDegrees[collageIndex] = 0;
        }
        if (photoUris != null) {
            photoUris[collageIndex] = uri;
        }
        if (particles != null) {
            particles[collageIndex] = filterView.getParticles();
        }
        if (cameraIds != null) {
            cameraIds[collageIndex] = cameraId;
        }
        if (faceRect != null) {
            collageFaceRects[collageIndex] = new RectF(faceRect);
        } else {
            collageFaceRects[collageIndex] = new RectF();
        }

        if (filters != null) {
            filters[collageIndex] = filterView.getFilter().getPath();
        }

        if (collageIndex != collageCount - 1 && !isRetake) {

            // releaseCamera already left the state at CAMERA_NOT_READY, and setting it again keeps
            // the startPreview check passing.
            captureState = CAMERA_NOT_READY;
            startPreview();
            filterView.unfreezePreview();
            cameraController.enableControls();
            isSaving = false;
            Log.d("DelayCaptureThread", "goto collage");
            collageIndex++;
            collageIndex %= collageCount;
            cameraController.selectCollage(collageConfig.getCell(collageIndex));
            cameraController.setAspectRatio(collageConfig.getAspectRatio(collageIndex));
            previewSizeView.setEmoji(collageConfig.getEmoji(collageIndex));
            previewSizeView.setCover(collageConfig.getCover(collageIndex));
        } else {
            // Empty cells, for example ones never shot before a retake, reuse the last cell's URI
            // so the collage screen gets no null.
            for (int i = 0; i < photoUris.length; i++) {
                if (photoUris[i] == null) {
                    photoUris[i] = photoUris[collageCount - 1];
                }
            }
            if (isRetake) {
                retakeTimes ++;
            }else {
                retakeTimes = 0;
                captureCount++;
                HashMap<String, String> param = new HashMap<String,String>();
                param.put("is_retake", isRetake + "");
                param.put("collage_path", collageConfig.getPath());
                param.put("water_mark", appSettings.isWatermarkEnabled() + "");
                param.put("cell_count", collageConfig.getCellCount()+"");
                com.melnetor.analytics.AnalyticsLogger.logEvent(appSettings.appContext, "camera_click_capture_collage", param);
            }
            Intent collageIntent = new Intent(this, CollageActivity.class);
            collageIntent.putExtra("collage", collageConfig.getPath());
            collageIntent.putExtra("uri", photoUris);
            collageIntent.putExtra("filter", filters);
            collageIntent.putExtra("strength", strengths);
            collageIntent.putExtra("blur", blurs);
            collageIntent.putExtra("vignette", vignettes);
            collageIntent.putExtra("brightness", brightnesses);
            collageIntent.putExtra("beauty", beauties);
            collageIntent.putExtra("mirror", mirrors);
            collageIntent.putExtra("filterDegree", filterDegrees);

            // Each cell's particle array travels as its own extra, "particles0", "particles1" and
            // so on, because the two-dimensional array is not put as a single extra.
            for (int i = 0; i < particles.length; i++) {
                collageIntent.putExtra("particles" + i, particles[i]);
            }

            collageIntent.putExtra("cameraId", cameraIds);
            collageIntent.putExtra("faceRect", collageFaceRects);
            collageIntent.putExtra("emoji", collageConfig.getEmojis());
            collageIntent.putExtra("height_top_offset", previewSizeView.getTopOffset());
            collageIntent.putExtra("retake_times", retakeTimes);

            collageIntent.putExtra("camera_start_from_what_intent",
                    fromExternalIntent);
            startActivityForResult(collageIntent, REQUEST_CODE_COLLAGE);
        }
    }

    /**
     * Derives the editor's rotation from picOrientation. Mirrored: (pic + 90) % 360, so 90 gives
     * 180. Not mirrored: 360 - (pic + 270) % 360, so 0 gives 90 and 90 gives 360. The non-mirrored
     * result never returns 0.
     */
    public int getFilterDegree() {
        return (filterView.isMirror()) ? ((picOrientation + 90) % 360) : (360 - (picOrientation + 270) % 360);
    }

    /**
     * After a tap focus (FOCUSING) the state becomes CAPTURE_PHOTO, so the next takePicture fires
     * without refocusing, and the focus resets after 1 s. In WAIT_CAPTURING the shot fires now.
     * The success flag is ignored, so a failed focus still leads to a capture.
     */
    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        if (captureState == CAMERA_FOCUSING) {
            captureState = CAMERA_CAPTURE_PHOTO;
            if (handler != null) {
                handler.removeCallbacks(focusResetRunnable);
                handler.postDelayed(focusResetRunnable, 1000);
            }
        } else if (captureState == CAMERA_WAIT_CAPTURING) {
            triggerCapture(this);
        }
    }

    @Override
    public void onShutter() {

    }

    /**
     * With touch capture on, any tap takes a picture. Otherwise a tap inside the active preview
     * rectangle sets a focus area and starts autofocus; an empty rectangle puts no bound on the
     * tap.
     */
    @Override
    public void onTouchFocus(float x, float y) {
        if (cameraDevice == null) {
            return;
        }
        if (captureSettings.isTouchScreen()) {
            tryCaptureOnTap();
        } else if (touchFocusController.isFocusEnabled()) {
            RectF activeRect = previewSizeView.getActiveRectF();
            if (!activeRect.isEmpty()
                    && (x < activeRect.left || x > activeRect.right
                            || y < activeRect.top || y > activeRect.bottom)) {
                return;
            }

            touchFocusController.focusAt(cameraDevice, x, y);
            requestAutoFocusCapture();

        }
    }

    /**
     * isSaving blocks repeated taps while a capture is still being saved.
     */
    protected void tryCaptureOnTap() {
        if (captureSettings.isTouchScreen() && !isSaving) {
            takePicture();
        }
    }

    @Override
    public void onTouchEnd(boolean triggered) {

    }

    /**
     * Only closes an open filter panel; it never opens one.
     */
    @Override
    public void toggleFilterPanel() {
        if (cameraController.isFilterPanelShown()) {
            cameraController.closePanel();
        }
    }

    /**
     * Adding count keeps the index non-negative before the modulo. For example, with 10 filters, 9
     * + 1 gives 0 and 0 - 1 gives 9.
     */
    @Override
    public void onFilterScroll(int direction) {
        int currentPosition = cameraController.filterAdapter.getCurrentPosition();
        int count = cameraController.filterAdapter.getFilterCount();
        int position = (currentPosition + direction + count) % count;
        cameraController.selectFilter(position, direction > 0 ? 1 : -1);
    }

    /**
     * The new brightness is clamped to [0, 1] before it reaches the filter view and the on-screen
     * indicator.
     */
    @Override
    public void adjustBrightness(float dist, boolean autoReset) {
        float brightness = filterView.getBrightness() + dist;
        if (brightness > 1) {
            brightness = 1;
        } else if (brightness < 0) {
            brightness = 0;
        }
        filterView.setBrightness(brightness);
        cameraController.showBrightness(brightness, autoReset);
    }

    /**
     * One animator per view is cached in the view's tag and restarted on each tick: over 800 ms it
     * scales to 1.5 and fades to 0.1.
     */
    private void pulseView(View view) {
        ObjectAnimator animator = null;
        if (view.getTag() != null) {
            animator = (ObjectAnimator) view.getTag();
        } else {
            animator = ObjectAnimator.ofPropertyValuesHolder(view, // target
                    PropertyValuesHolder.ofFloat("scaleX", 1f, 1.5f),
                    PropertyValuesHolder.ofFloat("scaleY", 1f, 1.5f),
                    PropertyValuesHolder.ofFloat("alpha", 1f, 0.1f));
            animator.setInterpolator(new AccelerateInterpolator());
            animator.setDuration(800);
            view.setTag(animator);
        }
        animator.start();
    }

    public CountdownController countdownController;
    private CountdownController.Listener countdownListener = new CountdownController.Listener() {

        // Positive ticks show the number with a pulse. The zero tick takes the picture only if
        // countdownPending is still set, and hides the countdown either way.
        @Override
        public void onTick(int countdown) {
            if (countdown > 0) {
                countdownLayout.setVisibility(View.VISIBLE);
                countdownText.setText("" + countdown);
                pulseView(countdownText);
            } else {
                if (countdownPending) {
                    takePicture();
                }
                countdownLayout.setVisibility(View.GONE);
            }
        }

        @Override
        public void onStart() {

        }

        @Override
        public boolean isPaused() {
            return false;
        }

        @Override
        public boolean isSoundEnabled() {
            return true;
        }

        @Override
        public void onFinish() {

        }

        // A cancelled countdown hides its layout and re-enables the controls that takePicture
        // disabled.
        @Override
        public void onCancel() {
            countdownLayout.setVisibility(View.GONE);
            cameraController.enableControls();
        }
    };

    /**
     * Index of the collage cell being shot, used to index every per-cell array below.
     * collageCapture allocates the arrays, one slot per cell.
     */
    public int collageIndex = 0;

    private float[] strengths = null;
    private float[] blurs = null;
    private float[] vignettes = null;
    private float[] brightnesses = null;
    private float[] beauties = null;
    private boolean[] mirrors = null;
    private int[] filterDegrees = null;
    private String[] filters = null;
    private Uri[] photoUris = null;
    private float[][] particles = null;
    private int[] cameraIds = null;
    private RectF[] collageFaceRects = null;

    /**
     * isRetake is true when the collage screen asked to reshoot one cell. retakeTimes counts
     * consecutive retakes and is sent to that screen.
     */
    public boolean isRetake = false;
    private int retakeTimes = 0;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            // For an external caller, two output URIs with a content-scheme first entry get an
            // empty OK result. Otherwise the editor's data URI is passed on with "picFormat" set
            // to jpeg. Either way the output URIs are cleared and the activity finishes.
            case REQUEST_CODE_EDITOR: {
                if(resultCode ==Activity.RESULT_OK && fromExternalIntent || getIntent().getBooleanExtra("from_web",false)){
                    if(appSettings.getOutputUris().size() ==2 && appSettings.getOutputUris().get(0).getScheme().equals("content")){
                        setResult(Activity.RESULT_OK,new Intent());
                    }else{
                        if(data!=null){
                            Uri uri = data.getData();
                            Intent intent = new Intent(null, uri)
                                    .putExtra("picFormat", "jpeg");
                            if(data.getStringExtra("send_path")!=null){
                                settingsStore.sendPath = data.getStringExtra("send_path");
                            }
                            setResult(Activity.RESULT_OK, intent);
                        }
                    }
                    appSettings.setCurrentActivity(1);
                    appSettings.clearOutputUris();
                    finish();
                }
                // A "toback" extra naming another class makes this activity finish with the same
                // extra, so the chain unwinds back to the named activity.
                if(data!=null && data.hasExtra("toback") && !this.getClass().getCanonicalName().equals(data.getStringExtra("toback"))){
                    Intent intent = new Intent();
                    intent.putExtra("toback", data.getStringExtra("toback"));
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
            }
            // An OK result may carry a cell index to reshoot. Any other result resets the collage
            // config. An external caller with a finished collage gets the result and the activity
            // closes.
            case REQUEST_CODE_COLLAGE: {
                Log.v("CameraActivity", "REQUEST_CODE_COLLAGE");
                int replaceIndex = -1;
                if (resultCode == Activity.RESULT_OK && null != data) {
                    replaceIndex = data.getIntExtra("replace", -1);
                } else {
                    if (collageConfig != null) {
                        collageConfig.reset();
                    }
                }
                if (replaceIndex == -1 && resultCode == Activity.RESULT_OK && fromExternalIntent) {
                    if(appSettings.getOutputUris().size() ==2 && appSettings.getOutputUris().get(0).getScheme().equals("content")){
                        setResult(Activity.RESULT_OK,new Intent());
                    }else{
                        Intent it = new Intent();
                        it.setData(data.getData());
                        if(data.getExtras() !=null) {
                            it.putExtras(data.getExtras());
                        }
                        setResult(Activity.RESULT_OK, data);
                    }
                    appSettings.setCurrentActivity(1);
                    appSettings.clearOutputUris();
                    finish();
                    break;
                }
                // A retake jumps to the requested cell, and otherwise a new round starts at cell
                // 0. Either way the controller and overlay views are set up for that cell.
                isRetake = replaceIndex > -1;
                if (isRetake) {
                    collageIndex = replaceIndex;
                } else {
                    collageIndex = 0;
                }

                cameraController.selectCollage(collageConfig.getCell(collageIndex));
                cameraController.setAspectRatio(collageConfig.getAspectRatio(collageIndex));
                previewSizeView.setEmoji(collageConfig.getEmoji(collageIndex));
                previewSizeView.setCover(collageConfig.getCover(collageIndex));

                if (data != null && data.hasExtra("toback") && !this.getClass().getCanonicalName().equals(data.getStringExtra("toback"))) {
                    Intent intent = new Intent();
                    intent.putExtra("toback", data.getStringExtra("toback"));
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
            }
            // With no data, the stored filter index is selected again and the method returns; the
            // share-type handling below needs data anyway. A "filter_use" result opens the panel
            // and updates the count of built-in plus store filters. The default filter is
            // reselected after 50 ms.
            case REQUEST_CODE_FILTER_STORE:
            case REQUEST_CODE_FILTER_DETAIL: {
                if (data == null) {
                    cameraController.selectFilter(CameraManager.getInstance(getApplicationContext()).getFilterIndex(),1);
                    return;
                } else {
                    if (data.getBooleanExtra("filter_use", false)) {

                        if(cameraController.filterPanel.getVisibility() == View.GONE){
                            cameraController.showFilterPanel();
                        }
                        int total = com.melnetor.filter.FilterManager.getFilters().size()
                                + com.melnetor.filter.FilterManager.getStoreFilters().size();
                        cameraController.updateFilterCount(total);
                    }

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            cameraController.selectDefaultFilter();
                        }
                    }, 50);
                }
                break;
            }
            case REQUEST_CODE_FILTERSETTING: {
                if (data != null && data.hasExtra("toback") && !this.getClass().getCanonicalName().equals(data.getStringExtra("toback"))) {
                    Intent it = new Intent();
                    it.putExtra("toback", data.getStringExtra("toback"));
                    setResult(RESULT_OK, it);
                    finish();
                }
                break;
            }
            case REQUEST_CODE_FILTER_STORE_DIRECT: {
                cameraController.selectDefaultFilter();
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }

        // Runs after every request code that reaches it, so any returning screen can ask for the
        // emoji collage, MainActivity, or a pass-back of the return type.
        if (data != null) {
            int type = data.getIntExtra("shareActivityReturnType", 0);
            if (type == shareActivityReturnBacktoEmoj) {
                findViewById(R.id.a27).callOnClick();
                cameraController.selectEmojiCollage();
            } else if (type == shareActivityReturnBacktoMain) {
                Intent intent = new Intent();
                intent.setClass(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } else if (type == shareActivityReturnBacktoPayWall) {
                Intent intent = new Intent();
                intent.putExtra("shareActivityReturnType", shareActivityReturnBacktoPayWall);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    /**
     * Volume key presses are consumed so they do not change the volume, and onKeyUp turns them
     * into a shutter press.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                takePicture();
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * MESSAGE_PREVIEW_READY runs after CameraOpenThread has opened the camera: it restores saved
     * parameters, or resets focus when there are none, starts the preview, and clears
     * cameraOpenThread. MESSAGE_RESUME_PREVIEW posts itself again until the filter surface is
     * ready, then handles a pending emoji return once.
     */
    @Override
    protected void handleCameraMessage(Message msg) {
        switch (msg.what) {
            case MESSAGE_PREVIEW_READY:
                if (cameraParameters != null) {
                    cameraDevice.setParameters(cameraParameters);
                    cameraParameters = null;
                } else {
                    focusResetRunnable.run();
                }

                startPreview();
                cameraOpenThread = null;
                break;
            case MESSAGE_REFRESH_THUMBNAIL:
                Pair<Uri, Bitmap> thumbnail = (Pair<Uri, Bitmap>) msg.obj;
                cameraController.setPreviewImage(thumbnail.first, thumbnail.second);
                break;
            case MESSAGE_RESET_THUMBNAIL:
                cameraController.setPreviewImage(null, null);
                break;
            case MESSAGE_RESUME_PREVIEW:
                if (filterView != null && filterView.isSurfaceReady()) {
                    try {
                        if (shareReturnType == shareActivityReturnBacktoEmoj) {
                            findViewById(R.id.a27).callOnClick();
                            cameraController.selectEmojiCollage();
                            //将type赋值为default
                            shareReturnType = 0;
                        }
                    } catch (Exception e) {
                    }
                    break;
                }
                handler.sendEmptyMessage(MESSAGE_RESUME_PREVIEW);
                break;
            case MESSAGE_CLEAR_HINT:
                if (hintOverlay != null) {
                    hintOverlay.setVisibility(View.GONE);
                }

                // After the hint clears, the bottom panel gets a translucent white background
                // unless the controller is in full-screen mode.
                if (cameraController != null && cameraController.bottomPanel != null && !cameraController.isFullScreen) {
                    cameraController.bottomPanel.setBackgroundColor(Color.parseColor("#B3ffffff"));
                }
                break;
            default:
                super.handleCameraMessage(msg);
        }
    }

    /**
     * A granted camera permission opens the camera, and a granted storage permission loads the
     * gallery thumbnail. A refusal shows a request dialog when the platform suggests a rationale,
     * and a settings dialog otherwise.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CAMERA: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    cameraOpenThread = new CameraOpenThread();
                    cameraOpenThread.start();

                }else{
                    if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)){
                        showPermissionDialog(SHOW_REQUEST_CAMERA_DIALOG);
                    }else{
                        showPermissionDialog(SHOW_OPEN_SETTING_CAMERA_DIALOG);
                    }
                }
                break;
            }

            case PERMISSIONS_REQUEST_STORAGE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    lastImageThread = new LastImageLoadThread();
                    lastImageThread.start();

                }else{
                    if(isFirstLaunch){
                        settingsStore.putInt("isFirstLaunchInMain", 0);
                    }
                    if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                        showPermissionDialog(SHOW_REQUEST_DIALOG);
                    }else{
                        showPermissionDialog(SHOW_OPEN_SETTING_DIALOG);
                    }
                }
                break;
            }
        }
    }

    private static final int SHOW_REQUEST_CAMERA_DIALOG = 0x1;
    private static final int SHOW_REQUEST_DIALOG = 0x02;
    private static final int SHOW_OPEN_SETTING_CAMERA_DIALOG = 0x3;
    private static final int SHOW_OPEN_SETTING_DIALOG = 0x04;
    /**
     * Request dialogs show one button that asks for the permission again. Settings dialogs show
     * two: the left opens app settings and flags the camera for reopening on the next resume, and
     * the right finishes the activity. The dialog cannot be cancelled, so one of the buttons must
     * be used.
     */
    private void showPermissionDialog(final int type) {
        final Dialog dialog = new Dialog(this, R.style.hh);
        dialog.setContentView(R.layout.b4);
        dialog.setCancelable(false);

        if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
            dialog.findViewById(R.id.ko).setBackgroundResource(R.drawable.ft);
            dialog.findViewById(R.id.kp).setBackgroundResource(R.drawable.ft);
        }else{
            dialog.findViewById(R.id.ko).setBackgroundResource(R.drawable.c_);
            dialog.findViewById(R.id.kp).setBackgroundResource(R.drawable.c_);
        }

        final TextView btnLeft = (TextView) dialog.findViewById(R.id.ko);
        final TextView btnRight = (TextView) dialog.findViewById(R.id.kp);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)btnLeft.getLayoutParams();
        params.width = DensityUtil.dpToPx(this, 120);
        btnLeft.setLayoutParams(params);
        if (type == SHOW_REQUEST_DIALOG) {
            ((TextView) dialog.findViewById(R.id.kl)).setText(getString(R.string.request_storage_show_tips));
            btnRight.setVisibility(View.GONE);
        } else if(type == SHOW_REQUEST_CAMERA_DIALOG) {
            ((TextView) dialog.findViewById(R.id.kl)).setText(R.string.request_camera_show_tips);
            btnRight.setVisibility(View.GONE);
        }else if(type == SHOW_OPEN_SETTING_CAMERA_DIALOG){
            ((TextView) dialog.findViewById(R.id.kl)).setText(R.string.request_setting_camera_permission);
            btnLeft.setText(getString(R.string.setting));

        } else if(type == SHOW_OPEN_SETTING_DIALOG){
            ((TextView) dialog.findViewById(R.id.kl)).setText(R.string.request_setting_storage_permission);
            btnLeft.setText(getString(R.string.setting));
        }

        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (type == SHOW_REQUEST_CAMERA_DIALOG) {
                    AccessChecker.checkCamera(CameraActivity.this);
                }else if(type == SHOW_REQUEST_DIALOG){
                    AccessChecker.checkStorage(CameraActivity.this);
                } else if(type == SHOW_OPEN_SETTING_DIALOG || type == SHOW_OPEN_SETTING_CAMERA_DIALOG){
                    openAppSettings(CameraActivity.this);
                    needReopenCamera = true;
                    shouldStartCamera = true;
                }

                dialog.dismiss();
            }
        });
        btnRight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                finish();
            }

        });
        dialog.show();
    }

    /**
     * From API 9 it opens the app details settings screen for this package; older platforms use
     * the installed-app details activity by class name.
     */
    private void openAppSettings(Context context) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.fromParts("package", getPackageName(), null));
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra("com.android.settings.ApplicationPkgName", getPackageName());
        }

        startActivity(intent);
    }

    /**
     * The thumbnail loads only when storage permission is granted, and the result comes back
     * through the handler.
     */
    private void loadLastImageThumbnail() {
        if (AccessChecker.checkStorage(this)) {
            lastImageThread = new LastImageLoadThread();
            lastImageThread.start();
        }
    }

    /**
     * Loads the newest gallery image off the main thread, then posts either its URI and bitmap or
     * a reset message for the controller's preview image.
     */
    private class LastImageLoadThread extends Thread {

        @Override
        public void run() {
            LastImageResult lastImage = null;
            lastImage = thumbnailLoader.load(CameraActivity.this, contentResolver);
            if (lastImage != null && lastImage.getUri() != null && lastImage.getBitmap() != null) {
                handler.obtainMessage(MESSAGE_REFRESH_THUMBNAIL,
                        Pair.create(lastImage.getUri(), lastImage.getBitmap())).sendToTarget();
            } else {
                handler.sendEmptyMessage(MESSAGE_RESET_THUMBNAIL);
            }
        }
    }

    /**
     * Reads the system brightness, usually 0 to 255. If the setting is missing, the previously
     * saved value is kept.
     */
    private int readScreenBrightness() {
        try {
            screenBrightness = android.provider.Settings.System.getInt(getContentResolver(),
                    android.provider.Settings.System.SCREEN_BRIGHTNESS);
        } catch (SettingNotFoundException e) {
            e.printStackTrace();
        }
        return screenBrightness;
    }

    /**
     * -1 hands brightness back to the system. Any other value is divided by 255 for the window,
     * with values at or below 0 raised to 1; for example, 255 gives 1.0 and 128 gives about 0.5.
     */
    public void setWindowBrightness(int brightness) {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        if (brightness == -1) {
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        } else {
            if (brightness <= 0) {
                brightness = 1;
            }
            lp.screenBrightness = brightness / 255f;
        }
        window.setAttributes(lp);
    }

    /**
     * Returns true whenever fast selfie mode is on, which tells saveCapturedPicture to restart the
     * preview. The save starts only when no save is running (wave view invisible) and the filter
     * surface is ready. The saver is created once and reused, and when the wave animation stops
     * the thumbnail, controls and isSaving are reset.
     */
    private boolean tryFastSelfieSave(byte[] data) {
        if (isFastSelfieMode()) {
            if (fastSelfieSaver == null) {
                fastSelfieSaver = new com.taldetix.autostamper.setting.FastSelfieSaver(this, handler, filterView) {
                    @Override
                    protected void onSaveSucceeded() {
                        Log.v("CameraActivity", "fastSelfieMode saveSucceed");
                        waveView.stopLoading();
                    }
                    @Override
                    protected void onSaveFailed() {
                        Log.v("CameraActivity", "fastSelfieMode saveFailed");
                        CameraActivity.this.handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.show(CameraActivity.this.getApplicationContext(), R.string.save_failed_tips);
                            }
                        }, 1000);
                        waveView.stopLoading();
                    }
                };
            }
            if (waveView.getVisibility() == View.INVISIBLE
                    && filterView.isSurfaceReady()) {
                Log.v("CameraActivity", "fastSelfieMode savePicture");
                fastSelfieSaver.save(data, (float) collageConfig.getAspectRatio(collageIndex));
                waveView.startLoading(handler, new WaveView.LoadingListener() {
                    @Override
                    public void onLoadingStopped() {
                        Log.v("CameraActivity", "fastSelfieMode WaveView loadingStoped");
                        if (!isFinishing()) {
                            loadLastImageThumbnail();
                            cameraController.onResume();
                            isSaving = false;
                            cameraController.setCaptureButtonEnabled(true);
                        }
                    }
                });
            }
            return true;
        }
        return false;
    }

    /**
     * Fast selfie needs the setting on, at most one collage cell, a launch that is not external
     * and no "is_from_setting" extra, so calibration and external captures always take the full
     * path.
     */
    public boolean isFastSelfieMode() {
        return settingsStore.isFastSelfieMode() && (collageConfig == null || collageConfig.getCellCount() <= 1) && !fromExternalIntent && (getIntent().getStringExtra("is_from_setting") == null || getIntent().getStringExtra("is_from_setting").isEmpty());
    }

    @Override
    protected void onStart() {
        // Records the launcher onStart time for the app start trace.
        com.google.firebase.perf.metrics.AppStartTrace.setLauncherActivityOnStartTime(
                "com.taldetix.autostamper.camera.CameraActivity");
        super.onStart();
    }

    /**
     * Opens cameraId through CameraUtil. On failure it posts an error message and a finish request
     * and clears cameraOpenThread. On success MESSAGE_PREVIEW_READY carries on from here, and that
     * handler clears cameraOpenThread in turn.
     */
    private class CameraOpenThread extends Thread {
        private int cameraCount = 0;

        public CameraOpenThread() {
            setName("CameraOpenThread");
        }

        @Override
        public void run() {
            cameraCount = Camera.getNumberOfCameras();
            if (cameraCount == 1) {
                cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
            }

            try {
                cameraDevice = com.melnetor.util.CameraUtil.openCamera(
                        CameraActivity.this, cameraId);
            } catch (Throwable e) {
                Message.obtain(handler, MESSAGE_SHOWMSG_ID,
                        R.string.camera_start_failed, 0).sendToTarget();
                handler.sendEmptyMessage(MESSAGE_REQUEST_FINISH);
                cameraOpenThread = null;
                return;
            }
            handler.sendEmptyMessage(MESSAGE_PREVIEW_READY);
        }
    }
}
