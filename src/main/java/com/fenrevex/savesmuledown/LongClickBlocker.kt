package com.fenrevex.savesmuledown

import android.view.View

/** This can be used as an onLongClickListener to block long clicks. */
internal object LongClickBlocker : View.OnLongClickListener {
    /**
     * Returning true consumes the event, so default long-press handling never runs.
     */
    override fun onLongClick(v: View?): Boolean {
        return true
    }
}
