/*
 * Fetches a URL's body into memory on a new thread and reports it through abstract hooks that
 * subclasses implement. begin checks the address and spawns the thread once. download reads the
 * response in 4096-byte chunks and posts progress percentages, then posts either one failure or
 * 100 followed by the complete byte array. Every hook runs through a Handler on the main Looper,
 * so subclasses see calls on the main thread in posting order. cancel only sets a volatile flag,
 * which the read loop checks between chunks.
 */
package com.prinonor.connector.util.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.prinonor.common.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the body of an HTTP GET on a background thread. Progress, completion and failure
 * are delivered on the main thread. Each instance downloads once.
 */
public abstract class AsyncDownload {

    private static final Logger L = new Logger("AsyncDownload");
    /**
     * Applies separately to connecting and to each read, so it does not cap the whole download.
     */
    private static final int TIMEOUT_MS = 15000;

    public enum AsyncDownloadError {
        NONE,
        ALREADY_STARTED,
        CANCELLED,
        CONNECTION_ERROR,
        INVALID_URL,
        SERVER_ERROR;

        public boolean success() {
            return this == NONE;
        }
    }

    private final String mUrl;
    /**
     * Bound to the main Looper at construction, so an instance can be built on any thread and
     * still deliver on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mStarted = false;
    /**
     * Volatile because cancel writes it on the caller's thread while the download thread reads it.
     */
    private volatile boolean mCancelled = false;

    protected AsyncDownload(String url, Context context) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * Starts the download. Returns NONE when it started, ALREADY_STARTED on a second call and
     * INVALID_URL for an address that is not http(s).
     */
    public synchronized AsyncDownloadError begin() {
        if (mStarted) {
            return AsyncDownloadError.ALREADY_STARTED;
        }
        if (mUrl == null || !(mUrl.startsWith("http://") || mUrl.startsWith("https://"))) {
            L.e("begin invalid url", mUrl);
            return AsyncDownloadError.INVALID_URL;
        }
        // Set only after validation, so a rejected address leaves the instance unstarted; because
        // mUrl is final, a later begin is rejected the same way.
        mStarted = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                download();
            }
        }, "AsyncDownload").start();
        return AsyncDownloadError.NONE;
    }

    /**
     * Stops a running download; it then reports CANCELLED.
     */
    public void cancel() {
        mCancelled = true;
    }

    protected abstract void onDownloadComplete(byte[] data);

    protected abstract void onDownloadProgressChanged(int progressPercent);

    protected abstract void onDownloadFailed(AsyncDownloadError error);

    private void download() {
        L.i("download", mUrl);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(mUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            final int code = connection.getResponseCode();
            // Any status outside 200–299, for example 404 or an unfollowed 3xx, is reported as
            // SERVER_ERROR without reading the body.
            if (code / 100 != 2) {
                L.e("download", mUrl, "HTTP", code);
                postFailed(AsyncDownloadError.SERVER_ERROR);
                return;
            }
            // -1 when the server sends no length, which keeps every progress value at 0 below.
            final long length = connection.getContentLengthLong();
            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int lastPercent = -1;
            try (InputStream in = connection.getInputStream()) {
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked only after a chunk arrives, so a blocked read waits up to the
                    // timeout; a cancel after the last chunk has been read still ends in
                    // completion.
                    if (mCancelled) {
                        postFailed(AsyncDownloadError.CANCELLED);
                        return;
                    }
                    body.write(buffer, 0, n);
                    // Computed in long arithmetic; for example, 4096 bytes of 10000 gives 40.
                    final int percent = length > 0 ? (int) (body.size() * 100L / length) : 0;
                    // Skips repeated values and holds back 100, so 100 is posted exactly once,
                    // right before completion; with an unknown length only one 0 is posted.
                    if (percent != lastPercent && percent < 100) {
                        lastPercent = percent;
                        postProgress(percent);
                    }
                }
            }
            final byte[] data = body.toByteArray();
            // Both calls share one Runnable, so no other posted message can run between the final
            // progress and the completion.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onDownloadProgressChanged(100);
                    onDownloadComplete(data);
                }
            });
        } catch (IOException | RuntimeException e) {
            L.e("download", mUrl, e);
            // A read that fails after cancel was called is reported as CANCELLED rather than as a
            // connection error.
            postFailed(mCancelled ? AsyncDownloadError.CANCELLED : AsyncDownloadError.CONNECTION_ERROR);
        } finally {
            if (connection != null) {
                // Runs on every path, including the early returns for HTTP errors and
                // cancellation.
                connection.disconnect();
            }
        }
    }

    private void postProgress(final int percent) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onDownloadProgressChanged(percent);
            }
        });
    }

    private void postFailed(final AsyncDownloadError error) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onDownloadFailed(error);
            }
        });
    }
}
