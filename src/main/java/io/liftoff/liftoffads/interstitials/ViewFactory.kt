/*
 * Creates the views for interstitial screens. Each view gets a fresh view id and ConstraintLayout
 * params, so a layout can constrain the views to one another. Sizes passed in are in pixels, and
 * the close button's text size is set in pixels too. The bars, title and icons get fixed or
 * constraint-matched sizes through the private withId helper.
 */
package io.liftoff.liftoffads.interstitials

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import io.liftoff.liftoffads.R
import io.liftoff.liftoffads.common.AdEventListener
import io.liftoff.liftoffads.common.CompanionWebView

/**
 * Makes the views of the interstitial screens, each with its own id so that it can be
 * constrained. Sizes are in pixels.
 */
internal object ViewFactory {
    private const val WRAP = ConstraintLayout.LayoutParams.WRAP_CONTENT
    /**
     * MATCH_CONSTRAINT is 0, so a side sized this way takes its length from its constraints.
     */
    private const val MATCH_CONSTRAINT = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT

    fun createRootLayout(context: Context): ConstraintLayout =
        ConstraintLayout(context).apply {
            id = View.generateViewId()
            setBackgroundColor(Color.BLACK)
        }

    fun createHTMLView(context: Context, listener: AdEventListener): CompanionWebView =
        CompanionWebView(context, listener)

    /**
     * The progress bar's track, as wide as the video.
     */
    fun createTopBar(context: Context, height: Int): View =
        View(context).withId(MATCH_CONSTRAINT, height).apply { setBackgroundColor(Color.DKGRAY) }

    /**
     * The progress bar's fill; its width follows playback.
     */
    fun createBottomBar(context: Context): View =
        View(context).withId(0, MATCH_CONSTRAINT).apply { setBackgroundColor(Color.YELLOW) }

    fun createCloseButton(context: Context, textSize: Int, padding: Int): Button =
        Button(context).withId().apply {
            text = "Close"
            // COMPLEX_UNIT_PX makes textSize a raw pixel size that the user's font scale does not
            // change.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
            setPadding(padding, padding, padding, padding)
        }

    fun createTitleText(context: Context, height: Int): TextView =
        TextView(context).withId(WRAP, height).apply {
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
        }

    fun createIconLeft(context: Context, size: Int): ImageView =
        ImageView(context).withId(size, size).apply { setImageResource(R.drawable.icon_left) }

    fun createIconRight(context: Context, size: Int): ImageView =
        ImageView(context).withId(size, size).apply { setImageResource(R.drawable.icon_right) }

    private fun <T : View> T.withId(width: Int = WRAP, height: Int = WRAP): T = apply {
        // A fresh id for each view lets ConstraintLayout constraints refer to it.
        id = View.generateViewId()
        layoutParams = ConstraintLayout.LayoutParams(width, height)
    }
}
