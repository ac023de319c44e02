package com.taldetix.autostamper.media;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * The newest photo in the gallery and its thumbnail.
 */
public class LastImageResult {
    private final Uri uri;
    private final Bitmap bitmap;

    public LastImageResult(Uri uri, Bitmap bitmap) {
        this.uri = uri;
        this.bitmap = bitmap;
    }

    public Uri getUri() {
        return uri;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
