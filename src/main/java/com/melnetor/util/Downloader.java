/*
 * Downloads one url per call on a new thread, writing into a .part file beside the target and
 * renaming it into place only after the whole body is read. Progress, success and failure go
 * through a Handler on the main looper, so callbacks arrive on the UI thread in the order they
 * were posted. Each call is independent; the only shared state is that handler.
 */
package com.melnetor.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Fetches a url into a file on a background thread; the callbacks run on the main thread. */
public class Downloader {

    /**
     * Every callback is invoked on the main thread; onProgress takes a percentage from 0 to 100.
     */
    public interface DownloadCallback {
        void onSuccess();

        void onFailure(String info);

        void onProgress(int progress);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());

    public void download(Context context, final DownloadCallback callback, final String url, final String savePath) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(savePath);
                // Bytes land in this temporary file, so a failed transfer never leaves a partial
                // file at savePath.
                File tmp = new File(savePath + ".part");
                try {
                    if (file.getParentFile() != null) {
                        file.getParentFile().mkdirs();
                    }
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    // Any status other than 200 becomes a failure whose message reads like "HTTP
                    // 404".
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new Exception("HTTP " + conn.getResponseCode());
                    }
                    // This is -1 when the server sends no length; every percent below is then 0,
                    // and only the final post shows 100.
                    int total = conn.getContentLength();
                    InputStream in = conn.getInputStream();
                    OutputStream out = new FileOutputStream(tmp);
                    byte[] buf = new byte[8192];
                    int n;
                    long read = 0;
                    int last = -1;
                    try {
                        while ((n = in.read(buf)) > 0) {
                            out.write(buf, 0, n);
                            read += n;
                            // long arithmetic keeps read * 100 from overflowing on large files;
                            // e.g. 8192 of 20000 bytes gives 40.
                            int percent = total > 0 ? (int) (read * 100 / total) : 0;
                            // Posting only when the percent changes limits main-thread posts to
                            // about one per percent rather than one per 8 KB chunk.
                            if (percent != last) {
                                last = percent;
                                postProgress(callback, percent);
                            }
                        }
                    } finally {
                        out.close();
                        in.close();
                        conn.disconnect();
                    }
                    // A failed move into place is reported like any other error, and the catch
                    // deletes the .part file.
                    if (!tmp.renameTo(file)) {
                        throw new Exception("cannot write " + savePath);
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onProgress(100);
                            callback.onSuccess();
                        }
                    });
                } catch (final Exception e) {
                    tmp.delete();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // String.valueOf turns a null exception message into the text "null"
                            // rather than passing null.
                            callback.onFailure(String.valueOf(e.getMessage()));
                        }
                    });
                }
            }
        }).start();
    }

    private void postProgress(final DownloadCallback callback, final int percent) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onProgress(percent);
            }
        });
    }
}
