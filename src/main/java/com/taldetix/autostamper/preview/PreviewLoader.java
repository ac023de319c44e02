/*
 * Puts a given bitmap on the target RotateImageView and can fade it in. bind swaps in another
 * target view for later loads.
 */
package com.taldetix.autostamper.preview;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;

import com.taldetix.autostamper.camera.RotateImageView;

/**
 * Shows the last photo's thumbnail on the camera's gallery button.
 */
public class PreviewLoader {
    private RotateImageView target;

    public PreviewLoader(Resources resources, RotateImageView target, ContentResolver contentResolver) {
        this.target = target;
    }

    public void bind(RotateImageView view) {
        target = view;
    }

    public void load(Uri uri, Bitmap bitmap, boolean animate) {
        target.setImageBitmap(bitmap);
        if (animate) {
            // Starts fully transparent and animates to opaque over 300 ms; with animate false the
            // view's alpha is not touched.
            target.setAlpha(0f);
            target.animate().alpha(1f).setDuration(300).start();
        }
    }
}
