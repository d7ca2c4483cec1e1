/*
 * Converts dp to whole pixels with the display density, and builds an ad request sized to the full
 * screen in dp.
 */
package io.liftoff.liftoffads.util

import android.app.Activity
import android.content.Context
import io.liftoff.liftoffads.common.AdRequest

object DpConverter {
    /**
     * Rounds to the nearest pixel: 50 dp at density 1.5 gives 75 px.
     */
    fun dpToPx(context: Context, dp: Int): Int = Math.round(dp * context.resources.displayMetrics.density)

    /**
     * An ad request for the whole screen, in dp.
     */
    fun requestParams(activity: Activity): AdRequest {
        val metrics = activity.resources.displayMetrics
        return AdRequest(
            width = Math.round(metrics.widthPixels / metrics.density),
            height = Math.round(metrics.heightPixels / metrics.density)
        )
    }
}
