package com.taldetix.autostamper.editor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;

import com.melnetor.filter.Filter;
import com.melnetor.filter.FilterView;
import com.melnetor.util.BitmapUtil;
import com.melnetor.util.CommonUtil;
import com.melnetor.util.AppUtil;
import com.melnetor.util.FileNameUtil;
import com.melnetor.util.StorageUtil;
import com.taldetix.autostamper.AppConfig;
import com.taldetix.autostamper.BaseActivity;
import com.taldetix.autostamper.R;
import com.ufotosoft.watermark.WatermarkItem;
import com.ufotosoft.watermark.WatermarkLayoutHelper;
import com.ufotosoft.watermark.WatermarkManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows a shot (from the camera or a picked photo) through the filter view, lets PreEditorMode
 * change its filter, beauty and watermark, and saves it into the MediaStore.
 */
public class PreEditorActivity extends BaseActivity {

    public interface SaveCallback {
        void onSaved(String pathName, Uri imgUri);
    }

    /** 2: opened from the gallery. */
    public int launchSource;
    /** Set when the share screen returns, so the next image layout keeps the watermark in place. */
    public boolean keepWatermarkPosition = false;

    private FilterView filterView;
    private PreEditorMode viewMode;
    private Bitmap photo;
    private boolean doneMode;
    private String savedPath;
    private Uri savedUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre_editor);
        Intent intent = getIntent();
        launchSource = intent.getIntExtra("launchSource", 0);
        // An external capture returns the picture to its caller: done mode, and no watermark.
        doneMode = intent.getBooleanExtra("camera_start_from_what_intent", false);
        photo = BitmapUtil.decodeUri(intent.getData(), this, Integer.MAX_VALUE, Integer.MAX_VALUE);
        filterView = (FilterView) findViewById(R.id.pre_editor_filter_view);
        String filterPath = intent.getStringExtra("filter");
        String filterName = filterPath == null ? null : new Filter(this, filterPath).getName();
        float beauty = intent.getFloatExtra("beauty", 0.5F);
        viewMode = new PreEditorMode(this, filterView, filterName, beauty, doneMode, doneMode,
                intent.getFloatExtra("aspect", 0.75F));
        ((ViewGroup) findViewById(R.id.pre_editor_root)).addView(viewMode.getRootView(),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        filterView.setStrength(intent.getFloatExtra("strength", 0.7F));
        filterView.setBrightness(intent.getFloatExtra("brightness", 0.5F));
        filterView.setBeauty(beauty);
        filterView.setImage(photo);
        // once laid out, the panels take the theme that suits where the photo lies
        filterView.post(new Runnable() {
            @Override
            public void run() {
                viewMode.adjustLayout(filterView.getImageRect());
            }
        });
    }

    /** The watermark to show, or null when watermarks are off. */
    public WatermarkItem getWatermark() {
        if (!appGlobals.isWatermarkEnabled()) {
            return null;
        }
        return WatermarkManager.getWatermarks().get(appGlobals.getWatermarkIndex());
    }

    public void applyFilter(Filter filter) {
        filterView.setFilter(filter, 0);
    }

    /**
     * Draws the photo as shown (filter, strength, brightness) with the chosen watermark and saves
     * it; the callback gets the path and uri, both null when the save failed.
     */
    public void saveImage(final SaveCallback callback) {
        Bitmap picture = null;
        if (photo != null) {
            picture = FilterView.render(photo, filterView.getFilter(), filterView.getStrength(),
                    filterView.getBrightness());
            drawWatermark(picture);
        }
        savePicture(this, picture, new SaveCallback() {
            @Override
            public void onSaved(String pathName, Uri imgUri) {
                savedPath = pathName;
                savedUri = imgUri;
                callback.onSaved(pathName, imgUri);
            }
        });
    }

    /**
     * Writes the picture as a JPEG into the MediaStore on a worker and calls back on the UI
     * thread. A path whose file was written counts even when the MediaStore gave no uri.
     */
    static void savePicture(final BaseActivity activity, final Bitmap picture, final SaveCallback callback) {
        AppUtil.runWithProgress(activity, new Runnable() {
            @Override
            public void run() {
                String path = null;
                Uri uri = null;
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
                    long dateTaken = System.currentTimeMillis();
                    path = FileNameUtil.createFileName(dateTaken);
                    StorageUtil.prepare();
                    uri = StorageUtil.addImage(activity.getContentResolver(), path, dateTaken, null,
                            out.toByteArray(), picture.getWidth(), picture.getHeight());
                } catch (Exception e) {
                    e.printStackTrace();
                    if (path != null && !new File(path).exists()) {
                        path = null;
                    }
                }
                final String pathName = path;
                final Uri imgUri = uri;
                activity.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSaved(pathName, imgUri);
                    }
                });
            }
        }, activity.handler);
    }

    /** Copies the saved JPEG to each output uri that an external caller gave the camera. */
    static void writeOutputUris(BaseActivity activity, String path) {
        if (path == null) {
            return;
        }
        try {
            InputStream in = new FileInputStream(path);
            byte[] jpeg = CommonUtil.readBytes(in);
            in.close();
            for (Uri uri : AppConfig.getInstance().getOutputUris()) {
                OutputStream out = activity.getContentResolver().openOutputStream(uri);
                out.write(jpeg);
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void drawWatermark(Bitmap picture) {
        WatermarkItem item = getWatermark();
        if (item == null || doneMode || appGlobals.getWatermarkIndex() == 0) {
            return;
        }
        Rect whole = new Rect(0, 0, picture.getWidth(), picture.getHeight());
        Drawable mark = getResources().getDrawable(item.iconResId);
        mark.setBounds(WatermarkLayoutHelper.computeWatermarkRect(getResources(), item, whole, whole));
        mark.draw(new Canvas(picture));
    }

    /**
     * Returns the saved picture to the caller: its uri, with the file path as "send_path". In done
     * mode the caller's output uris get the JPEG first.
     */
    public void finishWithResult() {
        if (doneMode) {
            writeOutputUris(this, savedPath);
        }
        Intent result = new Intent();
        result.setData(savedUri);
        result.putExtra("send_path", savedPath);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        keepWatermarkPosition = true;
        // What the share screen returns (toback, shareActivityReturnType) goes up to the caller.
        if (data != null && (data.hasExtra("shareActivityReturnType") || data.hasExtra("toback")
                && !getClass().getCanonicalName().equals(data.getStringExtra("toback")))) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        viewMode.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        viewMode.onPause();
    }

    @Override
    public void onBackPressed() {
        if (!viewMode.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
