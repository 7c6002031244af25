// Replacement for ThinDownloadManager: the connect and read timeout of a download.
package com.thin.downloadmanager;

public class DefaultRetryPolicy {
    private final int timeoutMs;

    public DefaultRetryPolicy() { this(5000); }
    public DefaultRetryPolicy(int timeoutMs) { this.timeoutMs = timeoutMs; }
    public int getCurrentTimeout() { return timeoutMs; }
}
