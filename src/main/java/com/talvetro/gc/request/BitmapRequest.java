/*
 * Downloads an image on a pooled thread and sets it on an ImageView from the main thread. Any
 * failure, null input or undecodable data leaves the view unchanged, and no result or error is
 * reported to the caller.
 */
package com.talvetro.gc.request;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.talvetro.login.api.Configuration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 从URL加载图片并显示到ImageView中。
 */
public final class BitmapRequest {

    /**
     * Separate from BaseRequest's pool, so image downloads and API calls do not share threads.
     */
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private BitmapRequest() {
    }

    /**
     * 在后台下载图片，成功后在主线程中设置到view；失败时view保持不变。
     */
    public static void fillImageView(final String url, final ImageView view) {
        // Null URL or view returns at once without starting a thread.
        if (url == null || view == null) {
            return;
        }
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap;
                try {
                    InputStream in = new URL(url).openStream();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int n;
                    // The whole body is buffered in memory before decoding, however large it is.
                    while ((n = in.read(buf)) > 0) {
                        bytes.write(buf, 0, n);
                    }
                    in.close();
                    // decodeByteArray returns null for bytes that are not a supported image; the
                    // null check below then skips the update.
                    bitmap = BitmapFactory.decodeByteArray(bytes.toByteArray(), 0, bytes.size());
                } catch (IOException e) {
                    // The read error is logged without the exception and nothing is posted.
                    Log.e(Configuration.TAG, "load image fail: " + url);
                    return;
                }
                if (bitmap != null) {
                    sMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            view.setImageBitmap(bitmap);
                        }
                    });
                }
            }
        });
    }
}
