package com.taldetix.autostamper.camera.display;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The frame over the preview for the chosen collage cell: the largest rectangle of the cell's
 * aspect ratio (width / height) that fits the preview, scaled by the zoom level and centred; the
 * rest of the preview is masked. The cell's cover and emoji are drawn into that active rectangle.
 */
public class PreviewSizeIsometricView extends View {
    private final RectF previewRect = new RectF();
    private final RectF activeRect = new RectF();
    private final Paint maskPaint = new Paint();
    private float zoomLevel = 1f;
    private float aspectRatio = 0f;
    private Bitmap emoji;
    private Bitmap cover;

    public PreviewSizeIsometricView(Context context) {
        this(context, null);
    }

    public PreviewSizeIsometricView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maskPaint.setColor(Color.parseColor("#B3ffffff"));
    }

    public void setPreviewRect(RectF rect) {
        previewRect.set(rect);
        updateActiveRect();
    }

    public void setZoomLevel(float level) {
        zoomLevel = level <= 0 || level > 1 ? 1f : level;
        updateActiveRect();
    }

    /** Width over height of the frame; 0 or less shows the whole preview. */
    public void setAspectRatio(float widthOverHeight) {
        aspectRatio = widthOverHeight;
        updateActiveRect();
    }

    public void setEmoji(Bitmap emoji) {
        this.emoji = emoji;
        invalidate();
    }

    public void setCover(Bitmap cover) {
        this.cover = cover;
        invalidate();
    }

    /** The part of the preview the shot keeps; empty until the preview rectangle is known. */
    public RectF getActiveRectF() {
        return new RectF(activeRect);
    }

    /** Distance from the view's top to the active rectangle. */
    public int getTopOffset() {
        return (int) activeRect.top;
    }

    private void updateActiveRect() {
        float width = previewRect.width();
        float height = previewRect.height();
        if (aspectRatio > 0 && height > 0) {
            if (aspectRatio >= width / height) {
                height = width / aspectRatio;
            } else {
                width = height * aspectRatio;
            }
        }
        width *= zoomLevel;
        height *= zoomLevel;
        float left = previewRect.centerX() - width / 2f;
        float top = previewRect.centerY() - height / 2f;
        activeRect.set(left, top, left + width, top + height);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (activeRect.isEmpty()) {
            return;
        }
        canvas.drawRect(previewRect.left, previewRect.top, previewRect.right, activeRect.top, maskPaint);
        canvas.drawRect(previewRect.left, activeRect.bottom, previewRect.right, previewRect.bottom, maskPaint);
        canvas.drawRect(previewRect.left, activeRect.top, activeRect.left, activeRect.bottom, maskPaint);
        canvas.drawRect(activeRect.right, activeRect.top, previewRect.right, activeRect.bottom, maskPaint);
        if (cover != null) {
            canvas.drawBitmap(cover, null, activeRect, null);
        }
        if (emoji != null) {
            canvas.drawBitmap(emoji, null, activeRect, null);
        }
    }
}
