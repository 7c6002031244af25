// Replacement for ThinDownloadManager: the connect and read timeout of a download.
package com.thin.downloadmanager;

public class DefaultRetryPolicy {
    private final int timeoutMs;

    public DefaultRetryPolicy() { timeoutMs = 5000; }
    public int getCurrentTimeout() { return timeoutMs; }
}
