/*
 * Parses the first argument as HTML with Jsoup in doInBackground, then sends the outcome to one of
 * the three Callback methods in onPostExecute. A null or blank page leads to onWebViewRequired, a
 * page with neither a video nor an audio tag leads to onFailed, and any other page leads to
 * onResult with a new DownloadItem. The emptyPage flag carries the blank-page case across, because
 * both that case and the failed case return null.
 */
package com.fenrevex.savesmuledown.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.fenrevex.savesmuledown.model.DownloadItem;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Reads a recording page's Open Graph tags into a DownloadItem. Run as execute(html) or
 * execute(html, pageUrl); the page URL resolves relative links.
 */
public class VideoLinkFetcher extends AsyncTask<String, Void, DownloadItem> {

    public interface Callback {
        void onWebViewRequired();

        void onResult(DownloadItem item);

        void onFailed();
    }

    private final Callback callback;
    private boolean emptyPage;

    public VideoLinkFetcher(Context context, Callback callback) {
        this.callback = callback;
    }

    @Override
    protected DownloadItem doInBackground(String... args) {
        String html = args[0];
        if (html == null || html.trim().isEmpty()) {
            emptyPage = true;
            return null;
        }
        // With no page URL the base is empty, so absUrl returns an empty string for a relative
        // content value, and a page with only relative media links counts as failed.
        Document page = Jsoup.parse(html, args.length > 1 && args[1] != null ? args[1] : "");
        String media = meta(page, "og:video", true);
        if (media.isEmpty()) {
            media = meta(page, "og:audio", true);
        }
        if (media.isEmpty()) {
            return null;
        }
        // Only an m4a or mp3 file is audio.
        String extension = media.substring(media.lastIndexOf('.') + 1);
        // For example, media ending in x.mp4 gives mp4, so it is video; x.m4a?t=1 gives m4a?t=1,
        // which is also video; a URL without any dot gives the whole URL as the extension.
        boolean isVideo = !extension.equals("m4a") && !extension.equals("mp3");
        // filePath starts as an empty string, and the thumbnail is resolved to an absolute address
        // like the media link.
        return new DownloadItem(meta(page, "og:title", false), meta(page, "og:description", false),
                meta(page, "og:image", true), "", media, isVideo);
    }

    private static String meta(Document page, String property, boolean link) {
        Element tag = page.selectFirst("meta[property=" + property + "]");
        if (tag == null) {
            return "";
        }
        return link ? tag.absUrl("content") : tag.attr("content");
    }

    @Override
    protected void onPostExecute(DownloadItem item) {
        if (emptyPage) {
            callback.onWebViewRequired();
        } else if (item == null) {
            callback.onFailed();
        } else {
            callback.onResult(item);
        }
    }
}
