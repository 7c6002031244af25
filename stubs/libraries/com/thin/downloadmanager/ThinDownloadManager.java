// Replacement for ThinDownloadManager: downloads over HTTP on a worker thread, reports on the main thread.
package com.thin.downloadmanager;

import android.os.Handler;
import android.os.Looper;

import app.logging.AppLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

public class ThinDownloadManager {
    private static final AtomicInteger nextId = new AtomicInteger(1);
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean released;

    /** Stops the manager: a download still running ends where it is and reports nothing more. */
    public void release() {
        released = true;
    }

    public int add(final DownloadRequest request) {
        final int id = nextId.getAndIncrement();
        // Each request gets its own new thread at once, with no queue or limit, while the library
        // runs requests from a priority queue on a fixed set of dispatcher threads.
        new Thread(new Runnable() {
            @Override public void run() { download(id, request); }
        }, "download-" + id).start();
        return id;
    }

    private void download(final int id, DownloadRequest r) {
        final DownloadStatusListener l = r.listener;
        File file = new File(r.destination.getPath());
        AppLogger.debug("start " + id + ": " + r.uri + " -> " + file);
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(r.uri.toString()).openConnection();
            // The retry policy supplies only the timeout, and a failed request is never retried,
            // while the library retries under its policy.
            c.setConnectTimeout(r.retryPolicy.getCurrentTimeout());
            c.setReadTimeout(r.retryPolicy.getCurrentTimeout());
            final int status = c.getResponseCode();
            if (status >= 400) {
                fail(l, id, status, "HTTP " + status);
                return;
            }
            final long total = c.getContentLengthLong();
            long done = 0;
            int lastPercent = -1;
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                for (int n; !released && (n = in.read(buf)) != -1; ) {
                    out.write(buf, 0, n);
                    done += n;
                    final int percent = total > 0 ? (int) (done * 100 / total) : 0;
                    if (percent != lastPercent && l != null) {
                        lastPercent = percent;
                        final long sofar = done;
                        main.post(new Runnable() {
                            @Override public void run() { l.onProgress(id, total, sofar, percent); }
                        });
                    }
                }
            }
            if (released) {
                file.delete();
                return;
            }
            AppLogger.debug("finished " + id + ": " + done + " bytes");
            if (l != null) main.post(new Runnable() {
                @Override public void run() { l.onDownloadComplete(id); }
            });
        } catch (IOException e) {
            file.delete();
            fail(l, id, -1, String.valueOf(e));
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private void fail(final DownloadStatusListener l, final int id, final int code, final String message) {
        AppLogger.debug("failed " + id + ": " + message);
        if (l != null) main.post(new Runnable() {
            @Override public void run() { l.onDownloadFailed(id, code, message); }
        });
    }
}
