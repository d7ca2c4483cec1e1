package io.liftoff.liftoffads.util

import android.graphics.Rect
import android.view.View

object ViewabilityChecker {
    /**
     * True when the view is shown and some of it is visible on the screen.
     */
    fun isViewable(view: View?): Boolean {
        if (view == null || !view.isShown) return false
        val visible = Rect()
        return view.getGlobalVisibleRect(visible) && !visible.isEmpty
    }
}
