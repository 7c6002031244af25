/*
 * Keeps one static flag for the whole process; setDownloadComplete is the only way shown to change
 * it.
 */
package com.fenrevex.savesmuledown.download;

/**
 * Whether the last download finished.
 */
public final class DownloadState {
    private static boolean downloadComplete;

    public static void setDownloadComplete(boolean complete) {
        downloadComplete = complete;
    }
}
