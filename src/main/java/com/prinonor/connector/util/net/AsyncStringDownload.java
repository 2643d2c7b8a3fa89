/*
 * Adapts AsyncDownload's byte-level hooks to an Observer. Each hook forwards to the matching
 * Observer method with this downloader as the first argument, so one observer can tell several
 * downloads apart. The calls arrive on the main thread because the base class posts them there.
 */
package com.prinonor.connector.util.net;

import android.content.Context;

import java.nio.charset.StandardCharsets;

/**
 * Downloads a text document (UTF-8) and hands it to its Observer on the main thread.
 */
public class AsyncStringDownload extends AsyncDownload {

    public interface Observer {
        void onDownloadComplete(AsyncStringDownload downloader, String result);

        void onDownloadProgressChanged(AsyncStringDownload downloader, int progressPercent);

        void onDownloadFailed(AsyncStringDownload downloader, AsyncDownloadError error);
    }

    private final Observer mObserver;

    /**
     * The observer must be non-null, since every hook calls it directly.
     */
    public AsyncStringDownload(String url, Context context, Observer observer) {
        super(url, context);
        mObserver = observer;
    }

    @Override
    protected void onDownloadComplete(byte[] data) {
        // new String with a Charset replaces malformed UTF-8 sequences instead of throwing.
        mObserver.onDownloadComplete(this, new String(data, StandardCharsets.UTF_8));
    }

    @Override
    protected void onDownloadProgressChanged(int progressPercent) {
        mObserver.onDownloadProgressChanged(this, progressPercent);
    }

    @Override
    protected void onDownloadFailed(AsyncDownloadError error) {
        mObserver.onDownloadFailed(this, error);
    }
}
