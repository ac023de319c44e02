/*
 * Hosts the makeup editing screen. It decodes the picture named by the launching Intent, may crop
 * it around a detected face, runs face detection through MakeUpEngine and applies the selected
 * makeup item at a strength set by the seek bar. onCreate starts a worker thread that builds the
 * item list, then calls loadImage, whose task waits on that thread before it picks the item to
 * apply. Item clicks, the face-point editor, the manual face-point result and the seek bar all
 * lead to applyBeauty, which renders into the shared bitmap field and redraws the display on the
 * UI thread. Saving writes the display view's result bitmap to a JPEG, registers it through
 * StorageUtil and opens the share screen.
 */
package com.taldetix.autostamper.makeup;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melnetor.analytics.AnalyticsLogger;
import com.melnetor.share.MakeupShareActivity;
import com.melnetor.util.BitmapUtil;
import com.melnetor.util.CommonUtil;
import com.melnetor.util.DeviceUtil;
import com.melnetor.util.Downloader;
import com.melnetor.util.AppUtil;
import com.melnetor.util.PerfTrace;
import com.melnetor.util.ToastUtil;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.melnetor.util.StorageUtil;
import com.melnetor.util.FileNameUtil;
import com.thundersoft.hz.selfportrait.detect.FaceInfo;
import com.thundersoft.hz.selfportrait.makeup.MKFacePointActivity;
import com.taldetix.autostamper.AppConfig;
import com.taldetix.autostamper.BaseActivity;
import com.taldetix.autostamper.R;
import com.taldetix.autostamper.makeup.model.MakeupItem;
import com.taldetix.autostamper.makeup.model.MakeupRepository;
import com.taldetix.autostamper.makeup.model.RemoteMakeupItem;
import com.taldetix.autostamper.makeup.widget.MakeListItemView;
import com.taldetix.autostamper.makeup.widget.MakeupAdapter;
import com.taldetix.autostamper.makeup.widget.MakeupFaceEditor;
import com.taldetix.autostamper.makeup.widget.ScaledImageView;
import com.ufotosoft.engine.MakeUpEngine;
import com.ufotosoft.watermark.WatermarkCallbacks;
import com.ufotosoft.watermark.WatermarkItem;
import com.ufotosoft.watermark.WatermarkListView;
import com.ufotosoft.watermark.WatermarkManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MakeupActivity extends BaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, MakeupAdapter.OnMakeupItemClickListener {
    private static final String TAG = MakeupActivity.class.getSimpleName();
    private ImageView backButton;
    private ImageView saveButton;
    private ImageView adjustButton;
    private ScaledImageView displayView;
    private SeekBar seekBar;
    private TextView progressText;
    private RecyclerView makeupList;
    private MakeupAdapter adapter;
    private MakeupRepository repository;
    private View adjustPointView;

    /**
     * Source picture. It is replaced by a file Uri when the Intent carries a non-empty path extra.
     */
    private Uri imageUri;
    /**
     * Set from the raw decoded bitmap in loadImage, before any crop, and not updated by
     * applyBitmap; applyBeauty passes these sizes to engine.applyMakeup.
     */
    private int imageWidth;
    private int imageHeight;
    /**
     * Working image shared by loading, rendering, comparison, the face-point hand-off and saving.
     * applyMakeup, showOriginal and showMakeup receive this object and it is redisplayed
     * afterwards, so results are read back from it. onDestroy recycles it.
     */
    private Bitmap bitmap;

    private MakeUpEngine engine;

    /**
     * Result of the last detectFace call, or 1 after a manual face-point result. Any value above
     * zero allows makeup; zero or less shows the no-face dialog instead.
     */
    private int faceCount;
    private Dialog noFaceDialog;

    /**
     * Set by saveBitmapToFile. saveImage reuses them to share again without rewriting when neither
     * makeup nor watermark changed since the last save.
     */
    private String sharePath = null;
    private Uri shareUri = null;

    /**
     * Set whenever applyBeauty passes its guard, cleared by saveImage and onDestroy. It triggers
     * the quit confirmation in onBackPressed.
     */
    private boolean hasChanges = false;
    private boolean watermarkChanged = false;
    private List<MakeupItem> makeupItems = new ArrayList<>();

    /**
     * Item to apply. onCreate seeds it from the last saved makeup path, the loader thread may
     * override it through resFolderName, and loadImage resolves it against the loaded list.
     */
    private MakeupItem selectedItem = null;
    /**
     * Position of selectedItem in makeupItems and the adapter; -1 means the item was not found.
     */
    private int selectedIndex;

    private ImageButton compareButton;
    private WatermarkListView watermarkList = null;
    protected Animation pushInAnim = null;
    protected Animation pushOutAnim = null;

    private int watermarkIndex = 0;
    /**
     * Taken from the share_from_activity extra. Value 2 always allows the crop check, 1 allows it
     * only with the crop extra, and save analytics label 1 as camera and any other value as
     * gallery.
     */
    private int sourceType;
    /**
     * Decode bound in pixels for both sides. loadBitmap lowers it to 1024 or 1200 by device tier
     * before decoding, and the cropped bytes are decoded with the same bound.
     */
    private int maxSize = 1600;
    private MakeupFaceEditor faceEditor = null;
    /**
     * Stays empty unless the path extra is given. It decides whether bounds are read in onCreate
     * and which crop route loadImage takes.
     */
    private String imagePath = "";
    /**
     * When set, the loader thread selects the item whose path ends with makeup_v2 followed by this
     * name.
     */
    public String resFolderName = null;
    /**
     * Encoded bytes returned by engine.crop, decoded into the working bitmap.
     */
    private byte[] cropData = null;
    /**
     * Flips the loaded picture horizontally and is forwarded to the face-point screen.
     */
    boolean mirrorImage;

    /**
     * Reads the Intent extras and creates the engine. When a picture is available, it builds the
     * views and the watermark, then starts the item loader and image loading.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.taldetix.autostamper.makeup.MakeupActivity");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_makeup);
        imageUri = getIntent().getData();
        mirrorImage = getIntent().getBooleanExtra("mirror", false);
        sourceType = getIntent().getIntExtra("share_from_activity", 0);
        if (getIntent().hasExtra("makeup_resfolder_name")) {
            resFolderName = getIntent().getStringExtra("makeup_resfolder_name");
        }
        // Created before the views because initViews hands it to MakeupFaceEditor.
        engine = new MakeUpEngine(getApplicationContext());

        // A "path" extra overrides the Intent's data Uri; without one the path stays empty.
        if (getIntent().getStringExtra("path") != null) {
            imagePath = getIntent().getStringExtra("path");
        }
        if (!TextUtils.isEmpty(imagePath)) {
            imageUri = Uri.fromFile(new File(imagePath));
        }

        // With neither a data Uri nor a path there is nothing to edit, so the activity closes.
        if (imageUri == null) {
            finish();
        } else {
            Log.e("kiro", "mPath:" + imagePath);
            if (!TextUtils.isEmpty(imagePath)) {
                // A bounds-only decode reads the file's pixel size without allocating pixels. This
                // gives the engine the original dimensions, even though the working bitmap is
                // decoded smaller later.
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imagePath, opts);
                engine.originalWidth = opts.outWidth;
                engine.originalHeight = opts.outHeight;
                Log.e("kiro", "ori w:"+engine.originalWidth+" h:"+engine.originalHeight);
            }
            // Gives appGlobals a context before its getters run below.
            if (appGlobals.context == null) {
                appGlobals.context = getApplicationContext();
            }
            String filePath = appGlobals.getLastMakeupPath();
            // A remembered item is reused only if it still validates; otherwise loadImage falls
            // back to the loaded list.
            if (!TextUtils.isEmpty(filePath)) {
                selectedItem = new MakeupItem(getApplication(), filePath);
                if (!selectedItem.isValid()) {
                    selectedItem = null;
                }
            }
            repository = new MakeupRepository(getApplication());
            // initViews must come before initWatermark, which draws on displayView.
            // loadMakeupItems must come before loadImage, which joins loaderThread.
            initViews();
            initWatermark();
            loadMakeupItems();
            loadImage();
        }
    }


    /**
     * Reads path first as an asset. If that open or read throws, it reads path as a plain file.
     * The buffer is sized to the file's length, and File.length() gives 0 for a missing file, in
     * which case a 1024-byte buffer is used. The asset branch loops in chunks, so any asset size
     * fits. The file branch does one read into the buffer and returns the buffer itself. Returns
     * null only when both attempts throw.
     */
    private byte[] readAssetBytes(String path){
        byte[] buff = null;
        int readLength = 1024;
        InputStream input = null;
        File file = new File(path);
        byte[] readBuff = new byte[(int) file.length()];
        if (readBuff == null || 0 == readBuff.length) {
            readBuff = new byte[readLength];
        }
        try {
            input = getAssets().open(path);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            int count;
            while ((count = input.read(readBuff)) != -1) {
                output.write(readBuff, 0, count);
            }
            buff = output.toByteArray();

        } catch (IOException ioException) {
            try {
                if(input != null){
                    input.close();
                    input = null;
                }
                input = new FileInputStream(file);
                input.read(readBuff);
                buff = readBuff;
            } catch (IOException e1) {
                StackTraceElement[] elements = e1.getStackTrace();
                Log.e(TAG, "Err in loadBuff IOException--->Line" + elements[0].getLineNumber());
                return null;
            }
        } finally {
            if(input != null){
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }
        return buff;
    }

    /**
     * Loads the slide animations, puts the stored watermark on the display and wires the list.
     * Choosing an entry redraws the display, logs analytics, marks the watermark as changed and
     * stores the entry's position in WatermarkManager's list as the new default.
     */
    private void initWatermark() {
        pushInAnim = AnimationUtils.loadAnimation(this, R.anim.push_in);
        pushOutAnim = AnimationUtils.loadAnimation(this, R.anim.push_out);
        watermarkIndex = appGlobals.getWatermarkIndex();
        displayView.setWaterMark(currentWatermark(),watermarkIndex);
        watermarkChanged = true;
        watermarkList = (WatermarkListView) findViewById(R.id.watermark_list);
        watermarkList.setCurrentIndex(watermarkIndex);
        watermarkList.setDownClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideWatermark();
            }
        });
        watermarkList.setOnWatermarkSelectedListener(new WatermarkCallbacks.OnWatermarkSelectedListener() {
            @Override
            public void onWatermarkSelected(WatermarkItem item, int index) {
                HashMap<String, String> watermarkMap = new HashMap<String, String>();
                watermarkMap.put("watermark_name", index + "");
                watermarkIndex = index;
                AnalyticsLogger.logEvent(MakeupActivity.this.getApplicationContext(), "beautyEdit_watermark_click", watermarkMap);
                displayView.setWaterMark(item,index);
                watermarkChanged = true;
                // indexOf gives -1 for an item not in the list. Any exception from storing is
                // swallowed, so the selection still takes effect on screen.
                try {
                    appGlobals.setWatermarkIndex(WatermarkManager.getWatermarks().indexOf(item));
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Drives only the timer that fades the percentage label; watermark and editor callbacks use
     * uiHandler.
     */
    protected Handler handler = new Handler();

    /**
     * When appGlobals asks for the hint, slides the watermark list in and hides it again 1000 ms
     * later. It is called after every finished render, so the hint repeats for as long as that
     * check passes.
     */
    private void showWatermarkHint() {
        if (appGlobals.shouldShowWatermarkHint()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showWatermark();
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideWatermark();
                        }
                    }, 1000);
                }
            });
        }
    }

    /**
     * Does nothing when the list is already visible, so the push-in animation is not restarted.
     * bringToFront keeps the list above the display.
     */
    public void showWatermark() {
        if (watermarkList.getVisibility() != View.VISIBLE) {
            watermarkList.setVisibility(View.VISIBLE);
            watermarkList.startAnimation(pushInAnim);
            watermarkList.bringToFront();
        }
    }

    private void hideWatermark() {
        watermarkList.setVisibility(View.GONE);
        watermarkList.startAnimation(pushOutAnim);
    }

    /**
     * Returns null when watermarks are turned off; otherwise returns the entry at the stored
     * index, which must lie inside WatermarkManager's list.
     */
    public WatermarkItem currentWatermark() {
        if (!appGlobals.isWatermarkEnabled()) {
            return null;
        } else {
            return WatermarkManager.getWatermarks().get(appGlobals.getWatermarkIndex());
        }
    }

    /**
     * May return bitmap itself or a new object. saveBitmapToFile recycles the result only when it
     * differs from bitmap.
     */
    public Bitmap getSaveBitmap() {
        return displayView.getResultBitmap(bitmap);
    }

    /**
     * The compare button, seek bar and adjust button start disabled, and the adjust button also
     * starts hidden. applyBeauty enables them after a render, so they can't act before an image
     * and a face exist.
     */
    private void initViews() {
        backButton = (ImageView) findViewById(R.id.iv_makeup_back);
        backButton.setOnClickListener(this);
        saveButton = (ImageView) findViewById(R.id.iv_makeup_save);
        saveButton.setOnClickListener(this);
        displayView = (ScaledImageView) findViewById(R.id.iv_display);
        displayView.setOnViewClickListener(displayClickListener);
        compareButton = (ImageButton) findViewById(R.id.makeup_btn_compare);
        compareButton.setOnTouchListener(compareTouchListener);
        compareButton.setEnabled(false);
        seekBar = (SeekBar) findViewById(R.id.makeup_seek);
        seekBar.setEnabled(false);
        progressText = (TextView) findViewById(R.id.tv_showProgress);
        progressText.setShadowLayer(3, 0, 1, Color.parseColor("#4D000000"));
        seekBar.setOnSeekBarChangeListener(this);
        makeupList = (RecyclerView) findViewById(R.id.rv_makeup);
        makeupList.setHasFixedSize(true);
        makeupList.setItemAnimator(null);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        makeupList.setLayoutManager(layoutManager);
        adapter = new MakeupAdapter(this, this);
        makeupList.setAdapter(adapter);
        adjustPointView = findViewById(R.id.minor_adjust_point_view);
        // The empty listener makes the adjustment overlay clickable, so it consumes taps instead
        // of passing them to the views beneath it.
        adjustPointView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        // Confirming in the face editor re-renders the current item through applyBeautyOrPrompt.
        faceEditor = new MakeupFaceEditor(this, engine, new MakeupFaceEditor.OnFaceEditorActionListener() {
            @Override
            public void onConfirm() {
                applyBeautyOrPrompt();
            }
        });
        adjustButton = (ImageView) findViewById(R.id.adjust_btn);
        adjustButton.setEnabled(false);
        adjustButton.setVisibility(View.GONE);
        adjustButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Gives the editor the current working bitmap before switching into adjust mode.
                faceEditor.setBitmap(bitmap);
                enterAdjustMode();
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (backButton != null) {
                backButton.setBackgroundResource(R.drawable.ripple_round_preeditor_bg);
            }
            if (saveButton != null) {
                saveButton.setBackgroundResource(R.drawable.ripple_round_preeditor_bg);
            }
        }
    }

    /**
     * Runs the decode and face pipeline inside AppUtil.runWithProgress. The raw picture is decoded
     * and handed to the engine, and its portrait ratio is rounded to two decimals. A crop is tried
     * only when that ratio falls outside 0.70–0.80. Example: 1080×1920 gives 0.5625, rounded to
     * 0.56, so isScale is true; 1200×1600 gives 0.75 and skips cropping. Landscape and square
     * images keep a ratio of 1.0, which is above 0.8, so they qualify too.
     */
    private void loadImage() {
        AppUtil.runWithProgress(this, new Runnable() {
            @Override
            public void run() {
                Bitmap rawBitmap = null;
                // Decodes only when no live working bitmap exists; a decode failure closes the
                // activity.
                if (imageUri != null && (bitmap == null || bitmap.isRecycled())) {
                    rawBitmap = loadBitmap(imageUri);
                    if (rawBitmap == null) {
                        finish();
                        return;
                    }
                }
                imageWidth = rawBitmap.getWidth();
                imageHeight = rawBitmap.getHeight();
                engine.setImage(rawBitmap);
                float ratio  = 1.0f;
                if (imageWidth < imageHeight) {
                    ratio = (float)imageWidth/(float)imageHeight;
                    ratio = Math.round(ratio*100);
                    ratio = ratio/100.0f;
                }

                boolean isScale = false;
                if (ratio < 0.7f || ratio > 0.8f) {
                    isScale = true;
                }
                Log.e("kiro", "isScale:" + isScale+" scale:"+ratio);
                // && binds tighter than ||, so this means source 2, or source 1 with crop set to
                // true.
                boolean needCrop = sourceType == 2 || sourceType == 1 && getIntent().getBooleanExtra("crop", false);
                needCrop = needCrop && isScale;
                if(needCrop) {
                    PerfTrace.start("JNI face Rect");
                    faceCount = engine.detectFace(0);
                    PerfTrace.stop("JNI face Rect");
                    File imageFile = new File(imagePath);
                    // Whole megabytes by integer division. A 2,500,000-byte file gives 2441 KB,
                    // then 2 MB, so its bytes are not passed to the engine, and it also forces the
                    // Java route below.
                    int len = (int)imageFile.length() /1024/1024;
                    if(len < 2) {
                        engine.imageData = readAssetBytes(imagePath);
                    }
                    Log.e("kiro", "len:" + len);

                    // Without a detected face, the engine's face rect is reset before getCropRect
                    // is asked for a rectangle.
                    if (faceCount <= 0) {
                        engine.resetFaceRect();
                    }
                    // a non-JPEG path, or a file of 2 MB or more, is cropped in Java
                    boolean isJava = !TextUtils.isEmpty(imagePath) && (imagePath == null || !imagePath.endsWith("jpg")) && (imagePath == null || !imagePath.endsWith("jpeg"));
                    if (!isJava && len >= 2) {
                        isJava = true;
                    }
                    // The flag tells getCropRect whether the engine itself will perform the crop.
                    RectF faceRect = engine.getCropRect(!isJava);
                    if(!isJava) {
                        Log.e("kiro", "JNI crop");
                        PerfTrace.start("JNI crop Button");
                        cropData = engine.crop(faceRect);
                        PerfTrace.stop("JNI crop Button");
                        // This local variable shadows the field, which is why the fallback below
                        // writes MakeupActivity.this.bitmap. If the bytes don't decode, detection
                        // runs on the uncropped raw image instead.
                        Bitmap bitmap = BitmapUtil.decodeBytes(cropData, maxSize, maxSize);
                        PerfTrace.start("face check");
                        if (bitmap != null) {
                            applyBitmap(bitmap);
                            PerfTrace.stop("face check");
                        } else {
                            faceCount = engine.detectFace(1);
                            MakeupActivity.this.bitmap = rawBitmap;
                        }
                    } else {
                        Log.e("kiro", "jave crop");
                        PerfTrace.start("jave crop Button");
                        Bitmap bitmap = null;
                        // The Java route cuts the rectangle straight out of rawBitmap with its
                        // edges truncated to ints. A null rectangle falls back to the raw image.
                        if(faceRect != null) {
                            bitmap = Bitmap.createBitmap(rawBitmap, (int)faceRect.left, (int)faceRect.top, (int)faceRect.width(), (int)faceRect.height());
                        }
                        PerfTrace.stop("jave crop Button");
                        PerfTrace.start("faceOutLine");
                        if (bitmap != null) {
                            applyBitmap(bitmap);
                            PerfTrace.stop("faceOutLine");
                        } else {
                            faceCount = engine.detectFace(1);
                            MakeupActivity.this.bitmap = rawBitmap;
                        }
                    }
                } else {
                    // No crop: detection runs on the full raw image, which becomes the working
                    // bitmap.
                    faceCount = engine.detectFace(1);
                    MakeupActivity.this.bitmap = rawBitmap;
                }
                // Shows the working bitmap before the item is resolved, so the picture appears
                // while the loader may still be running.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null && !bitmap.isRecycled()) {
                            displayView.setImageBitmap(bitmap);
                        }
                    }
                });
                // Waits for the loader thread, because the selection below reads makeupItems,
                // which that thread fills.
                try {
                    loaderThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // With no remembered item, the first entry is chosen. Otherwise the remembered
                // item is looked up by path, and if it is absent, the first non-remote entry is
                // used.
                if ((selectedItem == null) && (makeupItems != null) && (makeupItems.size() > 0)) {
                    selectedItem = makeupItems.get(0);
                    selectedIndex = 0;
                } else {
                    selectedIndex = indexOfItem(makeupItems, selectedItem);
                    if (selectedIndex == -1) {
                        selectedItem = findFirstMakeupItem();
                    }
                }
                // Makeup is applied at 0.8 only when a face was found and the engine is
                // initialized. With no face, the dialog offering manual face points opens instead.
                if (faceCount > 0) {
                    faceEditor.updateFace();
                    if (engine !=null && engine.isInitialized()) {
                        if (selectedItem != null) {
                            applyBeauty(0.8f);
                        }
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showNoFaceDialog();
                        }
                    });
                }
            }
        }, uiHandler);
    }

    /**
     * Makes the cropped image the working bitmap and rebuilds the engine state from it: release,
     * setImage, then detect again, because the earlier detection ran on the uncropped image.
     * Example: 723×1001 becomes 720×1000.
     */
    private void applyBitmap(Bitmap cropped) {
        // trim both sides down to a multiple of 8
        if(cropped.getWidth()%8 == 0 && cropped.getHeight()%8 == 0){
            bitmap = cropped;
        } else {
            bitmap = Bitmap.createBitmap(cropped, 0, 0, (cropped.getWidth() / 8) * 8, (cropped.getHeight() / 8) * 8);
            // The source is recycled only when a trimmed copy replaced it; otherwise cropped is the
            // working bitmap itself.
            cropped.recycle();
        }
        engine.release();
        engine.setImage(bitmap);
        faceCount = engine.detectFace(1);
    }

    /**
     * Returns the first non-null entry that isn't a RemoteMakeupItem and sets selectedIndex to it.
     * If every entry is remote or null, the loop finds no match: the last entry is returned and
     * selectedIndex keeps its old value. An empty or null list gives null.
     */
    public MakeupItem findFirstMakeupItem() {
        MakeupItem lastItem = null;
        if (makeupItems != null && makeupItems.size() > 0) {
            for (int i = 0; i < makeupItems.size(); i = i + 1) {
                lastItem = makeupItems.get(i);
                if (lastItem != null && !(lastItem instanceof RemoteMakeupItem)) {
                    selectedIndex = i;
                    break;
                }
            }
        }
        return lastItem;
    }

    /**
     * Remote items need the network and are downloaded first; local items are applied at once. The
     * clicked item becomes the selection before the download starts. If another item is clicked
     * meanwhile, selectedIndex changes and the success handler skips applying.
     */
    @Override
    public void onMakeupItemClick(final MakeListItemView itemView, final MakeupItem item, final int position) {
        // An offline tap on a remote item only shows a toast and leaves the selection unchanged.
        if (item != null && (item instanceof RemoteMakeupItem) && !AppUtil.isNetworkConnected(this)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.show(MakeupActivity.this, R.string.sns_msg_network_unavailable);
                }
            });
        } else {
            selectedItem = item;
            selectedIndex = position;
            if (item instanceof RemoteMakeupItem) {
                final String filePath = ((RemoteMakeupItem) item).getFilePath();
                // The position is stored as the view's tag so the success callback can compare it
                // with whatever selection is current when the download ends.
                itemView.setTag(position);
                adapter.setDownloading(position);
                itemView.setDownIconVisible(View.GONE);
                itemView.setProgressDownloadVisible(View.VISIBLE);
                repository.download(itemView, item, new Downloader.DownloadCallback() {
                    @Override
                    public void onSuccess() {
                        itemView.setProgressDownloadVisible(View.GONE);
                        adapter.clearDownloading(position);
                        repository.removeDownload(filePath);
                        replaceWithLocalItem((RemoteMakeupItem) item);
                        if (repository.getDownloads().size() == 0) {
                            adapter.setItems(makeupItems);
                            // Applies the item only if it is still the selection when its download
                            // finishes.
                            if (selectedIndex == (Integer) itemView.getTag()) {
                                makeupList.scrollToPosition(position);
                                if (faceCount > 0) {
                                    AppUtil.runWithProgress(MakeupActivity.this, new Runnable() {
                                        @Override
                                        public void run() {
                                            // 美妆
                                            applyBeauty(0.8f);
                                        }
                                    }, uiHandler);
                                } else {
                                    showNoFaceDialog();
                                }
                                // Puts the seek bar at 80% to match the 0.8 strength used above.
                                seekBar.setProgress((int)(seekBar.getMax() * 0.8f));
                            }
                        }
                    }

                    @Override
                    public void onFailure(String error) {
                        ToastUtil.show(MakeupActivity.this, R.string.sns_msg_network_unavailable);
                        itemView.setDownIconVisible(View.VISIBLE);
                        itemView.setProgressDownloadVisible(View.GONE);
                        adapter.clearDownloading(position);
                        repository.removeDownload(filePath);
                    }

                    @Override
                    public void onProgress(int progress) {
                        itemView.setDownloadProgress(progress);
                    }
                });

            } else {
                applyBeautyOrPrompt();
            }
        }

    }

    /**
     * Shared entry for local item clicks and face-editor confirmation. With a face, it renders at
     * 0.8 strength; otherwise it shows the no-face dialog. In both cases the seek bar moves to
     * 80%: with max 100 the progress becomes 80, which also shows the 80% label through
     * onProgressChanged.
     */
    private void applyBeautyOrPrompt() {
        if (faceCount > 0) {
            AppUtil.runWithProgress(MakeupActivity.this, new Runnable() {
                @Override
                public void run() {
                    // 美妆
                    applyBeauty(0.8f);
                }
            }, uiHandler);
        } else {
            showNoFaceDialog();
        }
        seekBar.setProgress((int)(seekBar.getMax() * 0.8f));
    }

    /**
     * Guards against re-entry. It is set just before engine.applyMakeup and cleared only in the UI
     * post that follows, so calls arriving in between are dropped.
     */
    boolean applying = false;
    /**
     * Percentage from 0 to 100 reported in save analytics. Only releasing the seek bar updates it,
     * so item clicks leave the last released value in place.
     */
    private int beautyLevel = 80;

    /**
     * degree is the strength, from 0 to 1. A valid selection is required. The method logs the item
     * and queues UI work to highlight and scroll to it, mark changes, enable the adjust button and
     * remember its path. It then calls engine.applyMakeup directly at the raw image size and posts
     * a redraw of the display and the editor preview. synchronized serializes callers with each
     * other and with replaceWithLocalItem, which shares the same monitor.
     */
    public synchronized void applyBeauty(float degree) {
        if (!applying && selectedItem != null && selectedItem.isValid()) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("beauty_name", selectedItem.getName());
            AnalyticsLogger.logEvent(getApplicationContext(), "beautyEdit_beautyItem_click", map);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A selectedIndex of -1 (item not in the list) skips the highlight and scroll.
                    if (makeupList != null && adapter != null && selectedIndex > -1) {
                        adapter.setSelected(selectedIndex);
                        makeupList.scrollToPosition(selectedIndex);
                    }
                    hasChanges = true;
                    compareButton.setImageResource(R.drawable.but_original_normal);
                    adjustButton.setImageResource(R.drawable.makeup_adjust_btn_selector);
                    adjustButton.setEnabled(true);
                    adjustButton.setVisibility(View.VISIBLE);
                    appGlobals.setLastMakeupPath(selectedItem.getPath());
                }
            });
            if (engine !=null && engine.isInitialized() && selectedItem != null) {
                applying = true;
                engine.applyMakeup(selectedItem.getPath(), imageWidth, imageHeight, degree, bitmap);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null && !bitmap.isRecycled() && displayView != null) {
                            displayView.setImageBitmap(bitmap);
                            if (faceEditor != null && faceEditor.previewView != null) {
                                faceEditor.previewView.setImageBitmap(bitmap);
                            }
                        }
                        compareButton.setEnabled(true);
                        seekBar.setEnabled(true);
                        applying = false;
                        showWatermarkHint();
                    }
                });
            }
        }
    }

    /**
     * Back goes through onBackPressed, so the unsaved-changes prompt still applies; save writes
     * the image and shares it.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_makeup_back) {
            onBackPressed();
        } else if (id == R.id.iv_makeup_save) {
            saveImage();
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Restores the normal top bar and hides the adjustment overlay, reversing enterAdjustMode.
     */
    public void showTopBar() {
        findViewById(R.id.makeup_top_rl).setVisibility(View.VISIBLE);
        adjustPointView.setVisibility(View.GONE);
    }

    /**
     * startAdjust is posted rather than called directly, so it runs on a later pass of the UI
     * queue, after the visibility changes above.
     */
    private void enterAdjustMode() {
        faceEditor.prepareAdjust();
        findViewById(R.id.makeup_top_rl).setVisibility(View.GONE);
        adjustPointView.setVisibility(View.VISIBLE);
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                faceEditor.startAdjust();
            }
        });
    }

    /**
     * Back in adjust mode removes one layer at a time: first the help overlay (clearing the
     * key_makeup_help_view flag), then the tip, then the adjustment itself. Outside adjust mode,
     * unsaved changes ask for confirmation; otherwise the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        AnalyticsLogger.logEvent(this.getApplicationContext(), "beautyEdit_back_click");
        if (adjustPointView.getVisibility() == View.VISIBLE) {
            if (faceEditor.helpView.getVisibility() == View.VISIBLE) {//make up help first show
                AppConfig.getInstance().putBoolean("key_makeup_help_view", false);
                faceEditor.helpView.setVisibility(View.GONE);
            } else if (faceEditor.tipView.getVisibility() == View.VISIBLE) {
                faceEditor.tipView.setVisibility(View.GONE);
            } else {
                faceEditor.cancelAdjust();
                showTopBar();
            }
        } else if (hasChanges) {
            final Dialog dialog = createDialog(R.string.edt_lnl_quitmsg);
            dialog.findViewById(R.id.back_dialog_confirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    dialog.dismiss();
                    finish();
                }
            });
            dialog.findViewById(R.id.back_dialog_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    dialog.dismiss();
                }
            });
            // The dialog is not shown once the activity is finishing.
            if (!isFinishing()) {
                dialog.show();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Recycles the working bitmap and the face bitmap handed to the face-point screen through
     * CommonUtil, then releases the engine and the editor. engine is nulled afterwards, so the
     * paths that check engine for null skip it.
     */
    @Override
    protected void onDestroy() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
        if (CommonUtil.faceBitmap != null && !CommonUtil.faceBitmap.isRecycled()) {
            CommonUtil.faceBitmap.recycle();
            CommonUtil.faceBitmap = null;
        }
        engine.release();
        engine = null;
        hasChanges = false;
        if (faceEditor != null) {
            faceEditor.release();
        }
        super.onDestroy();
    }

    /**
     * Request 4353 is the face-point screen started from the no-face dialog. A returned FaceInfo
     * replaces detection, faceCount becomes 1 and makeup is applied at 0.8. Request 2 is the share
     * screen. When it names a different activity under toback, that value is passed up and this
     * screen closes, so the chain unwinds to the named activity.
     */
    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        if (res == RESULT_OK) {
            switch (req) {
                case 4353: // 人脸选点
                    FaceInfo faceInfo = (FaceInfo) data.getParcelableExtra("mk_face_info");
                    if (engine != null && faceInfo != null && engine.isInitialized()) {
                        faceCount = 1;
                        engine.setFaceInfo(faceInfo);
                        faceEditor.updateFace();
                        AppUtil.runWithProgress(this, new Runnable() {
                            @Override
                            public void run() {
                                // 美妆
                                applyBeauty(0.8f);
                            }
                        }, uiHandler);
                    }
                    break;
                case 2:
                    if (data != null && data.hasExtra("toback")) {
                        if (!this.getClass().getCanonicalName().equals(data.getStringExtra("toback"))) {
                            Intent intent = new Intent();
                            intent.putExtra("toback", data.getStringExtra("toback"));
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * While the button is held (down or move), the engine puts the original into bitmap and the
     * display shows it; release restores the makeup. Other actions do nothing, and returning true
     * consumes every event.
     */
    private View.OnTouchListener compareTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    compareButton.setImageResource(R.drawable.but_original_pressed);
                    engine.showOriginal(bitmap);
                    if (bitmap != null && !bitmap.isRecycled()) {
                        displayView.setImageBitmap(bitmap);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    compareButton.setImageResource(R.drawable.but_original_normal);
                    engine.showMakeup(bitmap);
                    if (bitmap != null && !bitmap.isRecycled()) {
                        displayView.setImageBitmap(bitmap);
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    /**
     * Tapping the watermark toggles the picker; tapping the image only closes it.
     */
    private ScaledImageView.OnViewClickListener displayClickListener = new ScaledImageView.OnViewClickListener() {
        @Override
        public void onWatermarkClick(View view) {
            Log.e("lena", "click watermark");
            if (watermarkList.getVisibility() == View.VISIBLE) {
                hideWatermark();
            } else {
                showWatermark();
            }
        }

        @Override
        public void onImageClick(View view) {
            if (watermarkList.getVisibility() == View.VISIBLE) {
                hideWatermark();
            }
        }
    };

    /**
     * Logs save analytics, then writes a new file unless nothing changed since the last save and
     * an earlier file and Uri exist; in that case the earlier file is shared again. Both flags are
     * cleared afterwards, so pressing save twice in a row writes only once. selectedItem is read
     * for the analytics name, so a selection must exist.
     */
    private void saveImage() {

        String comeFrom = sourceType == 1 ? "camera" : "gallery";
        HashMap<String, String> saveParams = new HashMap<String, String>();
        saveParams.put("beauty_name", selectedItem.getName());
        saveParams.put("beauty_level", "" + beautyLevel);
        saveParams.put("come_from", comeFrom);
        AnalyticsLogger.logEvent(getApplicationContext(), "beautyEdit_save_click", saveParams);

        HashMap<String, String> watermarkParams = new HashMap<String, String>();
        watermarkParams.put("watermark_name", watermarkIndex + "");
        AnalyticsLogger.logEvent(getApplicationContext(), "beautyEdit_watermark_save_click", watermarkParams);

        // By De Morgan's law: write when hasChanges or watermarkChanged is set, or when no earlier
        // shareUri or sharePath exists.
        if (!(!hasChanges && !watermarkChanged && shareUri != null  && sharePath != null)) {
            saveBitmapToFile();
            shareImage();
        } else {
            shareImage();
        }

        hasChanges = false;
        watermarkChanged = false;
    }

    /**
     * Opens the share screen with request code 2, whose result onActivityResult uses to unwind. A
     * missing activity is only logged.
     */
    private void shareImage() {
        Intent shareIntent = new Intent(this, MakeupShareActivity.class);
        shareIntent.putExtra("share_from_activity", sourceType);
        shareIntent.setData(shareUri);
        shareIntent.putExtra("share_Image_Path", sharePath);
        try {
            startActivityForResult(shareIntent, 2);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Created in loadMakeupItems, which onCreate calls before loadImage; loadImage joins it.
     */
    private Thread loaderThread;

    /**
     * On a worker thread, merges the local and remote catalogs. For each remote entry, the local
     * item with the same last path segment is used if one exists, otherwise the remote entry. With
     * no remote list, all local items are used in order. Whenever a remote list exists, local
     * items without a remote counterpart are left out. The adapter is updated on the UI thread
     * only when the list is not empty.
     */
    private void loadMakeupItems() {
        loaderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                List<MakeupItem> localItems = repository.loadLocalItems(getApplication());
                // The field is refilled in place, so every holder of this list reference sees the
                // new contents.
                makeupItems.clear();
                List<RemoteMakeupItem> items = repository.getRemoteItems();
                if (items != null && items.size() > 0) {
                    for (RemoteMakeupItem remoteItem : items) {
                        boolean isNoSameFolder = true;
                        for (MakeupItem localMakeupItem : localItems) {
                            if (!isSameFolder(localMakeupItem.getPath(), remoteItem.getPath())) {
                                continue;
                            } else {
                                makeupItems.add(localMakeupItem);
                                isNoSameFolder = false;
                                break;
                            }
                        }
                        if (isNoSameFolder) {
                            makeupItems.add(remoteItem);
                        }
                    }
                } else {
                    for (MakeupItem localMakeupItem : localItems) {
                        makeupItems.add(localMakeupItem);
                    }
                }
                if (!TextUtils.isEmpty(resFolderName)) {
                    for (int i = 0; i < makeupItems.size(); i++) {
                        MakeupItem item = makeupItems.get(i);
                        // Example: a resFolderName of rose matches a path ending in
                        // makeup_v2/rose, using the platform separator.
                        if (item != null && item.getPath().endsWith("makeup_v2" + File.separator + resFolderName)) {
                            selectedIndex = i;
                            selectedItem = item;
                            break;
                        }
                    }
                }
                if (makeupItems.size() > 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.setItems(makeupItems);
                        }
                    });
                }
            }
        });
        loaderThread.start();
    }

    /**
     * Compares only the text after the last '/' of each path, so /a/x/pink and /b/y/pink match. A
     * null path or a path without a slash never matches.
     */
    public boolean isSameFolder(String filePath1, String filePath2) {
        boolean isSameFolder = false;
        if (filePath1 != null && filePath2 != null) {
            int index1 = filePath1.lastIndexOf("/");
            int index2 = filePath2.lastIndexOf("/");
            if (index1 > -1 && index2 > -1) {
                String folder1 = filePath1.substring(index1 + 1);
                String folder2 = filePath2.substring(index2 + 1);
                if (folder1.equals(folder2)) {
                    isSameFolder = true;
                }
            }
        }
        return isSameFolder;
    }

    /**
     * Fires for user drags and for setProgress calls alike, so programmatic resets to 80% also
     * show the label.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        showProgress(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Renders only when the finger lifts, not at every step. The bar stays disabled until
     * applyBeauty's UI post re-enables it. Example: progress 45 of max 100 gives a strength of
     * 0.45 and a beautyLevel of 45.
     */
    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
        this.seekBar.setEnabled(false);

        AppUtil.runWithProgress(this, new Runnable() {
            @Override
            public void run() {
                applyBeauty(seekBar.getProgress() * 1.0F / seekBar.getMax());
            }
        }, uiHandler);

        beautyLevel = (int) ((seekBar.getProgress() * 1.0F / seekBar.getMax()) * 100);

    }

    /**
     * Matches by path string rather than by object identity, because the remembered item is a new
     * MakeupItem built from a stored path. Once the list has entries, selectedItem and every entry
     * must be non-null.
     */
    private int indexOfItem(List<MakeupItem> itemList, MakeupItem selectedItem) {
        int size = itemList.size();
        for (int i = 0; i < size; i = i + 1) {
            if (itemList.get(i).getPath().equals(selectedItem.getPath())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Dismisses any copy already showing, so repeated calls leave a single dialog. Confirming
     * places a mutable RGB_565 copy of the working bitmap in the static CommonUtil.faceBitmap,
     * passes the mirror flag and starts the face-point screen with request 4353; onActivityResult
     * reads the face it returns.
     */
    private void showNoFaceDialog() {
        if (noFaceDialog != null && noFaceDialog.isShowing()) {
            noFaceDialog.dismiss();
            noFaceDialog = null;
        }
        noFaceDialog = createDialog(R.string.edt_lbl_noface);
        noFaceDialog.findViewById(R.id.back_dialog_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                noFaceDialog.dismiss();
                CommonUtil.faceBitmap = bitmap.copy(Bitmap.Config.RGB_565, true);
                Intent faceIntent = new Intent();
                faceIntent.putExtra("mirror", mirrorImage);
                faceIntent.setClass(MakeupActivity.this, MKFacePointActivity.class);
                startActivityForResult(faceIntent, 4353);
            }
        });
        noFaceDialog.findViewById(R.id.back_dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                noFaceDialog.dismiss();
            }
        });
        if (!isFinishing()) {
            noFaceDialog.show();
        }
    }

    /**
     * Shows the percentage and restarts a one-second timer. Each new value cancels the pending
     * hide, so the label stays up while the bar keeps moving.
     */
    public void showProgress(int progress) {
        progressText.setText(progress + "%");
        progressText.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hideProgressRunnable);
        handler.postDelayed(hideProgressRunnable, 1000);
    }

    /**
     * Hides the label and attaches a 500 ms fade from full to zero opacity.
     */
    Runnable hideProgressRunnable = new Runnable() {
        @Override
        public void run() {
            progressText.setVisibility(View.GONE);
            Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
            fadeOut.setDuration(500);
            AnimationSet animaSet = new AnimationSet(true);
            animaSet.addAnimation(fadeOut);
            animaSet.setFillEnabled(true);
            progressText.setAnimation(animaSet);
            animaSet.startNow();
        }
    };

    /**
     * Replaces the first entry equal to the downloaded remote item with a new MakeupItem built
     * from its path, at the same position, so adapter positions stay valid. Without a match the
     * list is left unchanged.
     */
    private synchronized void replaceWithLocalItem(RemoteMakeupItem remoteItem) {
        if (makeupItems != null && makeupItems.size() > 0) {
            MakeupItem localItem = new MakeupItem(getApplication(), remoteItem.getPath());
            int size = makeupItems.size();
            for (int i = 0; i < size; i = i + 1) {
                if (makeupItems.get(i).equals(remoteItem)) {
                    makeupItems.remove(i);
                    makeupItems.add(i, localItem);
                    break;
                }
            }
        }
    }

    /**
     * Chooses the decode bound by device tier: 1024 below mid-range, 1200 for mid-range below high
     * end, otherwise the field's 1600. The decoded picture is mirrored if requested, then trimmed
     * to multiples of 8 as in applyBitmap; for example, 1200×899 becomes 1200×896. If the trim
     * runs out of memory, the untrimmed bitmap is kept.
     */
    private Bitmap loadBitmap(Uri uri) {
        Bitmap bitmap = null;
        if (!DeviceUtil.isMidRangeOrAbove()) {
            maxSize = 1024;
        } else if (!DeviceUtil.isHighEnd()) {
            maxSize = 1200;
        }
        bitmap = BitmapUtil.decodeUri(uri, getApplicationContext(), maxSize, maxSize);
        if (bitmap == null) {
            return null;
        }
        if (mirrorImage) {
            bitmap = mirrorBitmap(bitmap);
        }

        if (bitmap.getWidth() % 8 != 0 || bitmap.getHeight() % 8 != 0) {
            Bitmap newBitmap = null;
            try {
                newBitmap = Bitmap.createBitmap(bitmap, 0, 0, (bitmap.getWidth() / 8) * 8, (bitmap.getHeight() / 8) * 8);
                bitmap.recycle();
            } catch (OutOfMemoryError outOfMem) {
            }
            if (newBitmap != null) {
                bitmap = newBitmap;
            }
        }
        return bitmap;
    }

    /**
     * Flips horizontally by scaling x by -1, draws the flipped copy onto a new ARGB_8888 bitmap of
     * the same size and recycles the intermediate copy. origin itself is not recycled here.
     */
    Bitmap mirrorBitmap(Bitmap origin){
        int origin_width = origin.getWidth();
        int origin_height = origin.getHeight();
        Bitmap mirror = Bitmap.createBitmap(origin_width, origin_height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mirror);
        Matrix matrix = new Matrix();
        matrix.postScale(-1, 1);

        Bitmap result = Bitmap.createBitmap(origin, 0, 0, origin_width, origin_height, matrix, true);
        canvas.drawBitmap(result, new Rect(0, 0, result.getWidth(), result.getHeight()), new Rect(0, 0, origin_width, origin_height), null);
        result.recycle();
        return mirror;
    }

    /**
     * Builds the two-button dialog_back layout with the given message; callers attach their own
     * confirm and cancel listeners. Lollipop and later get ripple backgrounds, older versions a
     * selector.
     */
    private Dialog createDialog(int stringId) {
        Dialog dialog = new Dialog(this, R.style.Theme_dialog);
        dialog.setContentView(R.layout.dialog_back);
        TextView textView = (TextView) dialog.findViewById(R.id.alter_dialog_main_text);
        textView.setText(stringId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog.findViewById(R.id.back_dialog_confirm).setBackgroundResource(R.drawable.ripple_bg);
            dialog.findViewById(R.id.back_dialog_cancel).setBackgroundResource(R.drawable.ripple_bg);
        } else {
            dialog.findViewById(R.id.back_dialog_confirm).setBackgroundResource(R.drawable.dialog_text_black_selector);
            dialog.findViewById(R.id.back_dialog_cancel).setBackgroundResource(R.drawable.dialog_text_black_selector);
        }
        return dialog;
    }

    /**
     * Writes the display's result as a JPEG of quality 80 under a time-based name, records it
     * through StorageUtil.addImage to obtain shareUri, and broadcasts a media scan for the file.
     * Any exception, including a failed open, shows a save-failed toast. By then sharePath already
     * holds the new name, while shareUri keeps its earlier value.
     */
    private void saveBitmapToFile() {
        long currentTime = System.currentTimeMillis();
        sharePath = FileNameUtil.createFileName(currentTime);
        StorageUtil.prepare();
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(sharePath);
            Bitmap  saveBitmap = getSaveBitmap();
            if ((saveBitmap != null) && (!saveBitmap.isRecycled())) {
                saveBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                // Only a separate result bitmap is recycled; the working bitmap stays in use for
                // further edits.
                if (saveBitmap != bitmap) {
                    saveBitmap.recycle();
                }
            }
            fos.close();
            shareUri = StorageUtil.addImage(getContentResolver(), sharePath, currentTime, null, null, 0, 0);

            Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
            intent.setData(Uri.fromFile(new File(sharePath)));
            this.sendBroadcast(intent);

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.file_save_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Records the resume time for the startup trace before the base class runs.
     */
    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.taldetix.autostamper.makeup.MakeupActivity");
        super.onResume();
    }

    /**
     * Records the start time for the startup trace before the base class runs.
     */
    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.taldetix.autostamper.makeup.MakeupActivity");
        super.onStart();
    }

}
