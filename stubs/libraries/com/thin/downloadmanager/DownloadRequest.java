// Replacement for ThinDownloadManager: what to download, where to, and whom to tell.
package com.thin.downloadmanager;

import android.net.Uri;

public class DownloadRequest {
    public enum Priority { LOW, NORMAL, HIGH }

    Uri uri;
    Uri destination;
    /**
     * Stored but never read by this manager, which starts each download at once, while the library
     * orders queued requests by priority.
     */
    Priority priority = Priority.NORMAL;
    DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy();
    DownloadStatusListener listener;

    public DownloadRequest(Uri uri) { this.uri = uri; }

    public DownloadRequest setRetryPolicy(DefaultRetryPolicy p) { retryPolicy = p; return this; }
    public DownloadRequest setDestinationURI(Uri d) { destination = d; return this; }
    public DownloadRequest setPriority(Priority p) { priority = p; return this; }
    public DownloadRequest setDownloadListener(DownloadStatusListener l) { listener = l; return this; }
}
