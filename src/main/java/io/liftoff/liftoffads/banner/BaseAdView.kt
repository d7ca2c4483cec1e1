/*
 * Base for banner creatives. It receives a creative web view's requests through the common
 * AdEventListener and turns each one into an event for the banner's listener. Requests a banner
 * has no use for are only logged. Subclasses supply the view content and a TAG for the log.
 */
package io.liftoff.liftoffads.banner

import android.app.Activity
import android.widget.FrameLayout
import io.liftoff.liftoffads.Ad
import io.liftoff.liftoffads.AdClickEvent
import io.liftoff.liftoffads.AdError
import io.liftoff.liftoffads.AdErrorEvent
import io.liftoff.liftoffads.AdEvent
import io.liftoff.liftoffads.AdEventListener
import io.liftoff.liftoffads.AdFailEvent
import io.liftoff.liftoffads.AdLog
import io.liftoff.liftoffads.AdTrackEvent
import io.liftoff.liftoffads.common.Orientation
import java.net.URL

/**
 * A banner creative's view. It hands what its web view asks on to the banner as events.
 */
internal abstract class BaseAdView(
    activity: Activity,
    protected val ad: Ad,
    protected val listener: AdEventListener
) : FrameLayout(activity), io.liftoff.liftoffads.common.AdEventListener {

    abstract val TAG: String

    /**
     * A link the page opens is passed on as a click whose target is the browser.
     */
    override fun onOpenBrowser(url: URL) {
        listener.onAdEvent(AdClickEvent(url, AdEvent.BusMessageTarget.BROWSER))
    }

    /**
     * A banner has nothing to close; the request is only logged.
     */
    override fun onCloseRequested() {
        AdLog.log(TAG, "onCloseRequested ignored by a banner")
    }

    override fun onSetOrientationProperties(allowOrientationChange: Boolean?, forceOrientation: Orientation?) {
        AdLog.log(TAG, "onSetOrientationProperties ignored by a banner")
    }

    override fun onAdFailed(fail: AdFailEvent) {
        listener.onAdEvent(fail)
    }

    /**
     * The error is forwarded as an AdErrorEvent, which is only reported. onAdFailed, by contrast,
     * forwards its fail event unchanged.
     */
    override fun onAdError(error: AdError) {
        listener.onAdEvent(AdErrorEvent(error))
    }

    override fun onOpenStoreUrl(url: URL) {
        listener.onAdEvent(AdTrackEvent(url))
    }
}
