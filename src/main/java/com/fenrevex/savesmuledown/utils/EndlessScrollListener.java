/*
 * Keeps a loading flag and the item count it last saw. The flag starts true, so the first growth
 * in count clears it. A scroll that brings the last visible item within three of the end then sets
 * the flag again and asks the subclass for the next page, starting at 1.
 */
package com.fenrevex.savesmuledown.utils;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Calls onLoadMore once when the list is scrolled near its end, and again only after more items
 * have arrived.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    private static final int VISIBLE_THRESHOLD = 3;
    private final LinearLayoutManager layoutManager;
    private int previousTotal = 0;
    private boolean loading = true;
    private int page = 0;

    public EndlessScrollListener(Context context, LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int total = layoutManager.getItemCount();
        if (loading && total > previousTotal) {
            loading = false;
            previousTotal = total;
        }
        // For example, with 20 items, reaching position 17 gives 17 + 3 >= 20 and requests page 1;
        // nothing more is requested until the count goes above 20.
        if (!loading && layoutManager.findLastVisibleItemPosition() + VISIBLE_THRESHOLD >= total) {
            loading = true;
            onLoadMore(++page);
        }
    }

    public abstract void onLoadMore(int page);
}
