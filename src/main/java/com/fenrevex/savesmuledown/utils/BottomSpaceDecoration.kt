/*
 * Every item, the last one included, gets the same gap beneath it, because the position is never
 * checked.
 */
package com.fenrevex.savesmuledown.utils

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Adds [spacing] pixels below each item. */
class BottomSpaceDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // RecyclerView clears outRect before this call, so the left, top and right offsets stay 0.
        outRect.bottom = spacing
    }
}
