/*
 * Hides the status and navigation bars so the ad fills the screen, using WindowInsetsController on
 * Android R and later and the older system UI flags otherwise.
 */
package io.liftoff.liftoffads.interstitials

import android.app.Activity
import android.os.Build
import android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
import android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
import android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
import android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
import android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
import android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
import android.view.WindowInsets
import android.view.WindowInsetsController

fun Activity.hideSystemBars() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val barType = WindowInsets.Type.navigationBars() or WindowInsets.Type.statusBars()

        // The safe calls skip hiding when the decor view has no insets controller.
        window.decorView.windowInsetsController?.hide(barType)

        // Bars brought in by a swipe show only briefly and then hide again.
        window.decorView.windowInsetsController?.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    } else {
        // IMMERSIVE_STICKY gives the same swipe-to-peek behaviour, and the LAYOUT flags lay
        // content out as if the bars were absent.
        window.decorView.systemUiVisibility = (
            SYSTEM_UI_FLAG_FULLSCREEN
                or SYSTEM_UI_FLAG_LAYOUT_STABLE
                or SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                or SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            )
    }
}
