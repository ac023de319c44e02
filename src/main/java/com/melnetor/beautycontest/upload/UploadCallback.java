package com.melnetor.beautycontest.upload;

/**
 * Uploads one contest work; the result goes to the UploadResultCallback it was made with.
 */
public interface UploadCallback {
    void prepare();

    void upload(String instagramId, String imagePath);
}
