/*
 * Builds the view tree for an interstitial that holds both a VAST video player and an HTML
 * companion view. It then uses ConstraintHelper to pin the bars, close button, title and icons to
 * the root and to the player. Every child view comes from ViewFactory except the player, which is
 * built straight from its listener. Sizes are set in dp and converted to pixels once in init.
 * Callers get the finished root from getRootLayout and can reach each child through its public
 * field.
 */
package io.liftoff.liftoffads.interstitials

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import io.liftoff.liftoffads.common.AdEventListener
import io.liftoff.liftoffads.common.CompanionWebView
import io.liftoff.liftoffads.common.VastPlayerHost
import io.liftoff.liftoffads.util.ConstraintHelper
import io.liftoff.liftoffads.util.ConstraintSpec
import io.liftoff.liftoffads.util.DpConverter

/**
 * The two listeners are only passed on, the first to the video player and the second to the HTML
 * view; the layout itself handles no events.
 */
internal class InterstitialLayout(context: Context, videoPlayerListener: VastPlayerHost.VastPlayerListener, htmlViewListener: AdEventListener) {
    private val rootLayout: ConstraintLayout
    val videoPlayer: VastPlayerHost
    val topBar: View
    val bottomBar: View
    val closeButton: Button
    val titleText: TextView
    val iconLeft: ImageView
    val iconRight: ImageView
    val htmlView: CompanionWebView

    init {
        // iconSize is shared by the title text and both icons, so changing it resizes all three
        // together.
        val iconSize = DpConverter.dpToPx(context, 30)
        val spacing = DpConverter.dpToPx(context, 10)
        val margin = DpConverter.dpToPx(context, 10)
        videoPlayer = VastPlayerHost(context, videoPlayerListener)
        htmlView = ViewFactory.createHTMLView(context, htmlViewListener)
        topBar = ViewFactory.createTopBar(context, DpConverter.dpToPx(context, 2))
        bottomBar = ViewFactory.createBottomBar(context)
        closeButton = ViewFactory.createCloseButton(context, DpConverter.dpToPx(context, 20), DpConverter.dpToPx(context, 10))
        titleText = ViewFactory.createTitleText(context, iconSize)
        iconLeft = ViewFactory.createIconLeft(context, iconSize)
        iconRight = ViewFactory.createIconRight(context, iconSize)
        // The root is created after every child. Only the player and the HTML view are added with
        // addView; the other children are passed to ConstraintHelper.constrain together with the
        // root.
        rootLayout = ViewFactory.createRootLayout(context)
        with(rootLayout) {
            // The player is added first. In a ConstraintLayout later children draw on top, so the
            // HTML view draws above the player wherever the two overlap.
            addView(videoPlayer)
            addView(htmlView)

            // A thin bar along the bottom edge of the video, with a second view filling it from the start.
            ConstraintHelper.constrain(rootLayout, topBar, arrayOf(
                    ConstraintSpec(videoPlayer, ConstraintSet.START),
                    ConstraintSpec(videoPlayer, ConstraintSet.END),
                    ConstraintSpec(videoPlayer, ConstraintSet.BOTTOM)
            ))
            ConstraintHelper.constrain(rootLayout, bottomBar, arrayOf(
                    ConstraintSpec(topBar, ConstraintSet.START),
                    ConstraintSpec(topBar, ConstraintSet.TOP),
                    ConstraintSpec(topBar, ConstraintSet.BOTTOM)
            ))
            // Pinning both start and end to the root centres the button across the width. Its
            // vertical place comes from the video's bottom edge with a 20 dp value.
            ConstraintHelper.constrain(rootLayout, closeButton, arrayOf(
                    ConstraintSpec(rootLayout, ConstraintSet.START),
                    ConstraintSpec(rootLayout, ConstraintSet.END),
                    ConstraintSpec(videoPlayer, ConstraintSet.BOTTOM, DpConverter.dpToPx(context, 20))
            ))
            // Centred between the icons along the top, 10 dp down.
            ConstraintHelper.constrain(rootLayout, titleText, arrayOf(
                    ConstraintSpec(rootLayout, ConstraintSet.START),
                    ConstraintSpec(rootLayout, ConstraintSet.END),
                    ConstraintSpec(rootLayout, ConstraintSet.TOP, spacing)
            ))
            // Only start and top are constrained, so nothing ties this icon to the end edge or to
            // the title.
            ConstraintHelper.constrain(rootLayout, iconLeft, arrayOf(
                    ConstraintSpec(rootLayout, ConstraintSet.START, spacing),
                    ConstraintSpec(rootLayout, ConstraintSet.TOP, spacing)
            ))
            // iconLeft sits in the top-start corner and iconRight in the top-end one. margin and
            // spacing are both 10 dp.
            ConstraintHelper.constrain(rootLayout, iconRight, arrayOf(
                    ConstraintSpec(rootLayout, ConstraintSet.END, margin),
                    ConstraintSpec(rootLayout, ConstraintSet.TOP, margin)
            ))
        }
    }

    /**
     * Returns the finished root, the single view a host attaches to show the whole layout.
     */
    fun getRootLayout(): ConstraintLayout = this.rootLayout
}
