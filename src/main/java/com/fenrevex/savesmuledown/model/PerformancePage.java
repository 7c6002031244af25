package com.fenrevex.savesmuledown.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a performance list; a next offset of -1 means there are no more pages.
 */
public class PerformancePage {
    @SerializedName("list")
    private List<Performance> performances = new ArrayList<>();
    @SerializedName("next_offset")
    private int nextOffset = -1;

    public List<Performance> getPerformances() {
        return performances;
    }

    public int getNextOffset() {
        return nextOffset;
    }

    public void setNextOffset(int nextOffset) {
        this.nextOffset = nextOffset;
    }
}
