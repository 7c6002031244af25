package com.fenrevex.savesmuledown.model;

import com.google.gson.annotations.SerializedName;

/**
 * One recording of a performance list, as the site's JSON names its fields.
 */
public class Performance {
    private String key;
    private String title;
    @SerializedName("cover_url")
    private String coverUrl;
    @SerializedName("web_url")
    private String webUrl;
    @SerializedName("ensemble_type")
    private String ensembleType;
    private Owner owner;

    public String getTitle() {
        return title;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    /** The relative path of the recording page, e.g. "/recording/...". */
    public String getWebUrl() {
        return webUrl;
    }

    /** The performance key, which the duets list is asked for. */
    public String getFileName() {
        return key;
    }

    public String getSinger() {
        return owner == null ? "" : owner.handle;
    }

    public boolean isEnsemble() {
        return ensembleType != null && !ensembleType.equals("SOLO");
    }

    static class Owner {
        String handle;
    }
}
