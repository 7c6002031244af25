/*
 * Holds a title, URL and thumbnail for one entry, set once in the constructor and read through
 * getters.
 */
package com.fenrevex.savesmuledown.model2;

public class UserEntry {

    @com.google.gson.annotations.Expose
    String thumbnail;
    @com.google.gson.annotations.Expose
    String title;
    @com.google.gson.annotations.Expose
    String url;

    public UserEntry(String title, String url, String thumbnail) {
        this.title = title;
        this.url = url;
        this.thumbnail = thumbnail;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

}
