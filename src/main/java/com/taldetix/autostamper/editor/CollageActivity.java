/*
 * Builds one bitmap from the collage's cells and lets the user act on it. onCreate composes the
 * picture from parallel intent arrays of uris, filter paths, strengths and brightnesses, indexed
 * by cell. It then shows the picture in an ImageView. A touch-up on a cell maps back through the
 * image matrix and returns that cell's index to the caller. Save, share and done all go through
 * save(), which writes the picture once and caches the path and uri for later presses.
 */
package com.taldetix.autostamper.editor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.melnetor.collage.CollageConfig;
import com.melnetor.filter.Filter;
import com.melnetor.filter.FilterView;
import com.melnetor.share.ShareActivity;
import com.melnetor.util.BitmapUtil;
import com.melnetor.util.ToastUtil;
import com.taldetix.autostamper.BaseActivity;
import com.taldetix.autostamper.R;


/**
 * The camera collage result: the cells shot by CameraActivity, each through its own filter,
 * composed into the frame. A tap on a cell asks the camera to retake it ("replace"); the buttons
 * save, share, or (for an external capture) return the picture.
 */
public class CollageActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Output width in pixels; the height follows from the collage's aspect ratio.
     */
    private static final int FRAME_WIDTH = 1080;

    private CollageConfig collage;
    private Bitmap picture;
    /**
     * Cell bounds in picture pixels, used both for drawing and for hit-testing taps.
     */
    private RectF[] cells;
    private ImageView collageImage;
    /**
     * Results of the first save; while either is non-null, save() reuses them instead of writing
     * again.
     */
    private String savedPath;
    private Uri savedUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collage);
        // The "collage" extra names the layout that supplies the cell count, cell rectangles,
        // aspect ratio and emojis.
        collage = new CollageConfig(this, getIntent().getStringExtra("collage"));
        compose(getIntent());
        collageImage = (ImageView) findViewById(R.id.collage_image);
        collageImage.setImageBitmap(picture);
        // Returning true consumes every touch, so the up event always arrives; only ACTION_UP
        // triggers a retake.
        collageImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    retakeCellAt(event.getX(), event.getY());
                }
                return true;
            }
        });
        // For an external capture, only Done is offered, and it hands the picture back; otherwise
        // only Save and Share are shown.
        boolean external = getIntent().getBooleanExtra("camera_start_from_what_intent", false);
        findViewById(R.id.collage_back).setOnClickListener(this);
        findViewById(R.id.collage_save).setOnClickListener(this);
        findViewById(R.id.collage_share).setOnClickListener(this);
        findViewById(R.id.collage_done).setOnClickListener(this);
        findViewById(R.id.collage_save).setVisibility(external ? View.GONE : View.VISIBLE);
        findViewById(R.id.collage_share).setVisibility(external ? View.GONE : View.VISIBLE);
        findViewById(R.id.collage_done).setVisibility(external ? View.VISIBLE : View.GONE);
    }

    /** Draws every cell's shot, centre-cropped and filtered as it was shot, and its emoji. */
    private void compose(Intent intent) {
        Parcelable[] uris = intent.getParcelableArrayExtra("uri");
        String[] filters = intent.getStringArrayExtra("filter");
        float[] strengths = intent.getFloatArrayExtra("strength");
        float[] brightnesses = intent.getFloatArrayExtra("brightness");
        // With an aspect ratio of 0.75, the height is 1080 / 0.75 = 1440.
        int height = (int) (FRAME_WIDTH / collage.getAspectRatio());
        picture = Bitmap.createBitmap(FRAME_WIDTH, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        cells = new RectF[collage.getCellCount()];
        for (int i = 0; i < cells.length; i++) {
            RectF relativeRect = collage.getCellRect(i);
            // Cell rectangles are fractions of the frame; a relative rect of (0.5, 0, 1, 0.5) on
            // 1080×1440 becomes (540, 0, 1080, 720).
            cells[i] = new RectF(relativeRect.left * FRAME_WIDTH, relativeRect.top * height, relativeRect.right * FRAME_WIDTH, relativeRect.bottom * height);
            // A cell past the end of the uri array, or with no uris at all, gets no shot and stays
            // white apart from its emoji.
            Bitmap shot = uris != null && i < uris.length ? BitmapUtil.decodeUri((Uri) uris[i], this, Integer.MAX_VALUE, Integer.MAX_VALUE) : null;
            if (shot != null) {
                // A null filter entry means the shot is rendered with no filter, but strength and
                // brightness are still applied.
                Filter filter = filters[i] == null ? null : new Filter(this, filters[i]);
                shot = FilterView.render(shot, filter, strengths[i], brightnesses[i]);
                canvas.drawBitmap(shot, centreCrop(shot, cells[i]), cells[i], paint);
            }
            // The emoji is drawn after the shot so it lies on top, stretched to the whole cell.
            Bitmap emoji = collage.getEmoji(i);
            if (emoji != null) {
                canvas.drawBitmap(emoji, null, cells[i], paint);
            }
        }
    }

    /**
     * Picks the largest centred region of the shot with the cell's proportions. For a 1000×1000
     * shot and a 540×720 cell, scale = min(1.85, 1.39) = 1.39, giving 750×1000 at left 125, top 0.
     */
    private static Rect centreCrop(Bitmap shot, RectF cell) {
        float scale = Math.min(shot.getWidth() / cell.width(), shot.getHeight() / cell.height());
        int w = (int) (cell.width() * scale), h = (int) (cell.height() * scale);
        int left = (shot.getWidth() - w) / 2, top = (shot.getHeight() - h) / 2;
        return new Rect(left, top, left + w, top + h);
    }

    /** Maps the touch into the picture and returns that cell's index as "replace". */
    private void retakeCellAt(float x, float y) {
        // The inverse of the ImageView's matrix turns view coordinates into picture pixels, so the
        // tap can be compared with cells.
        Matrix inverse = new Matrix();
        collageImage.getImageMatrix().invert(inverse);
        // The image matrix applies inside the padding, so the padding is removed before mapping.
        float[] point = {x - collageImage.getPaddingLeft(), y - collageImage.getPaddingTop()};
        inverse.mapPoints(point);
        // The first cell containing the point wins; a tap outside every cell does nothing.
        for (int i = 0; i < cells.length; i++) {
            if (cells[i].contains(point[0], point[1])) {
                Intent result = new Intent();
                result.putExtra("replace", i);
                setResult(RESULT_OK, result);
                finish();
                return;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.collage_back:
                onBackPressed();
                break;
            case R.id.collage_save:
                // A failed save reports both values as null; any non-null value counts as saved.
                save(new PreEditorActivity.SaveCallback() {
                    @Override
                    public void onSaved(String pathName, Uri imgUri) {
                        ToastUtil.show(CollageActivity.this, pathName == null && imgUri == null
                                ? R.string.file_save_failed : R.string.edit_save_succeed);
                    }
                });
                break;
            case R.id.collage_share:
                save(new PreEditorActivity.SaveCallback() {
                    @Override
                    public void onSaved(String pathName, Uri imgUri) {
                        Intent intent = new Intent(CollageActivity.this, ShareActivity.class);
                        intent.setData(imgUri);
                        intent.putExtra("shareImagePath", pathName);
                        startActivityForResult(intent, 0);
                    }
                });
                break;
            case R.id.collage_done:
                // Done first copies the JPEG to the caller's output uris, then returns the uri and
                // path to the caller.
                save(new PreEditorActivity.SaveCallback() {
                    @Override
                    public void onSaved(String pathName, Uri imgUri) {
                        PreEditorActivity.writeOutputUris(CollageActivity.this, pathName);
                        Intent result = new Intent();
                        result.setData(imgUri);
                        result.putExtra("send_path", pathName);
                        setResult(RESULT_OK, result);
                        finish();
                    }
                });
                break;
        }
    }

    /** The picture is written once; later saves and shares reuse the file. */
    private void save(final PreEditorActivity.SaveCallback callback) {
        // A previous save's result is reused, so a Share after Save does not write a second file.
        if (savedPath != null || savedUri != null) {
            callback.onSaved(savedPath, savedUri);
            return;
        }
        PreEditorActivity.savePicture(this, picture, new PreEditorActivity.SaveCallback() {
            @Override
            public void onSaved(String pathName, Uri imgUri) {
                // Cached even when both are null; a later press then tries to save again.
                savedPath = pathName;
                savedUri = imgUri;
                callback.onSaved(pathName, imgUri);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // What the share screen returns (toback, shareActivityReturnType) goes up to the camera.
        if (data != null && (data.hasExtra("shareActivityReturnType") || data.hasExtra("toback")
                && !getClass().getCanonicalName().equals(data.getStringExtra("toback")))) {
            // Because && binds tighter than ||, a result finishes this screen when it has a return
            // type, or when its toback names some other class. A toback naming this class stops
            // here.
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
