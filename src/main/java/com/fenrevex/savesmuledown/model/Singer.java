/*
 * An immutable record of one saved singer: handle, picture address and a count, all set once in
 * the constructor and only read afterwards.
 */
package com.fenrevex.savesmuledown.model;

public class Singer {
    private final String handle;
    private final String picUrl;
    private final int count;

    public Singer(String handle, String picUrl, int count) {
        this.handle = handle;
        this.picUrl = picUrl;
        this.count = count;
    }

    public String getHandle() {
        return handle;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public int getCount() {
        return count;
    }
}
