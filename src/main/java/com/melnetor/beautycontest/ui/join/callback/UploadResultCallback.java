package com.melnetor.beautycontest.ui.join.callback;

import com.melnetor.beautycontest.model.resp.BooleanResponse;

/**
 * The end of an upload, on the main thread: the server's answer (null when none came), or the
 * per-device upload limit.
 */
public interface UploadResultCallback {
    void onUploadResult(BooleanResponse result);

    void onUploadLimitReached();
}
