package io.liftoff.liftoffads.common

import io.liftoff.liftoffads.AdError
import io.liftoff.liftoffads.AdFailEvent
import java.net.URL

/**
 * What a creative's web view asks of the ad that shows it.
 */
interface AdEventListener {
    fun onOpenBrowser(url: URL)

    fun onCloseRequested()

    fun onSetOrientationProperties(allowOrientationChange: Boolean?, forceOrientation: Orientation?)

    fun onAdFailed(fail: AdFailEvent)

    fun onAdError(error: AdError)

    fun onOpenStoreUrl(url: URL)

    /**
     * A click on a companion; only VAST banners act on it.
     */
    fun onCompanionClick() {}
}

enum class Orientation { PORTRAIT, LANDSCAPE, NONE }
