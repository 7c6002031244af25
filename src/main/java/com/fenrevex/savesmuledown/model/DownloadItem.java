package com.fenrevex.savesmuledown.model;

import java.io.Serializable;

/**
 * One recording ready for the download dialog. Callers put the first artist in name; filePath
 * carries the second artist until the file is saved.
 */
public class DownloadItem implements Serializable {
    private final String title;
    private final String name;
    private final String thumbnailUrl;
    private String filePath;
    private final String urlSong;
    private final boolean isVideo;

    public DownloadItem(String title, String name, String thumbnailUrl, String filePath, String urlSong, boolean isVideo) {
        this.title = title;
        this.name = name;
        this.thumbnailUrl = thumbnailUrl;
        this.filePath = filePath;
        this.urlSong = urlSong;
        this.isVideo = isVideo;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return name;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getUrlSong() {
        return urlSong;
    }

    public boolean isVideo() {
        return isVideo;
    }
}
