package com.taldetix.autostamper.makeup.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.ufotosoft.watermark.WatermarkItem;
import com.ufotosoft.watermark.WatermarkLayoutHelper;

/**
 * Shows the picture scaled to fit, with the chosen watermark in its corner; a tap on the
 * watermark or on the picture goes to the listener, and getResultBitmap draws the watermark into
 * the picture to save.
 */
public class ScaledImageView extends ImageView {

    public interface OnViewClickListener {
        void onWatermarkClick(View view);

        void onImageClick(View view);
    }

    private OnViewClickListener listener;
    private WatermarkItem watermark;
    private int watermarkIndex;

    public ScaledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public void setOnViewClickListener(OnViewClickListener listener) {
        this.listener = listener;
    }

    /** Index 0 ("no watermark") or a null item draws none; index 0 still takes the tap. */
    public void setWaterMark(WatermarkItem item, int index) {
        watermark = item;
        watermarkIndex = index;
        invalidate();
    }

    /** The picture with the watermark drawn in, a new bitmap; without a watermark the picture itself. */
    public Bitmap getResultBitmap(Bitmap bitmap) {
        if (watermark == null || watermarkIndex == 0 || bitmap == null || bitmap.isRecycled()) {
            return bitmap;
        }
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        drawWatermark(new Canvas(result), new Rect(0, 0, result.getWidth(), result.getHeight()));
        return result;
    }

    /** Where the picture shows in this view, or null with none. */
    private Rect imageRect() {
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0) {
            return null;
        }
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        getImageMatrix().mapRect(r);
        r.offset(getPaddingLeft(), getPaddingTop());
        Rect rect = new Rect();
        r.round(rect);
        return rect;
    }

    private void drawWatermark(Canvas canvas, Rect imageRect) {
        Rect rect = WatermarkLayoutHelper.computeWatermarkRect(getResources(), watermark, imageRect, null);
        Drawable d = getResources().getDrawable(watermark.iconResId);
        d.setBounds(rect);
        d.draw(canvas);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect image = imageRect();
        if (watermark != null && watermarkIndex != 0 && image != null) {
            drawWatermark(canvas, image);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
            Rect image = imageRect();
            if (watermark != null && image != null && WatermarkLayoutHelper.computeWatermarkRect(getResources(),
                    watermark, image, null).contains((int) event.getX(), (int) event.getY())) {
                listener.onWatermarkClick(this);
            } else {
                listener.onImageClick(this);
            }
        }
        return true;
    }
}
