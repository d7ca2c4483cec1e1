package io.liftoff.liftoffads.util

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

/**
 * Connects a side of a view to the same side of [anchor], [margin] pixels away.
 */
class ConstraintSpec(val anchor: View, val side: Int, val margin: Int = 0)

object ConstraintHelper {
    /**
     * Adds [view] to [root] if it isn't there yet, then applies each spec; the root stands for
     * the parent.
     */
    fun constrain(root: ConstraintLayout, view: View, specs: Array<ConstraintSpec>) {
        if (view.parent == null) root.addView(view)
        val set = ConstraintSet()
        set.clone(root)
        for (spec in specs) {
            val anchorId = if (spec.anchor === root) ConstraintSet.PARENT_ID else spec.anchor.id
            set.connect(view.id, spec.side, anchorId, spec.side, spec.margin)
        }
        set.applyTo(root)
    }
}
