/*
 * Shows one banner ad inside a fixed-size frame and reports its life cycle to a BannerListener. A
 * load request or a bid response goes through AdLoader, and the result comes back to
 * onAdLoaderResult. On success, that method starts an expiry timer and a viewability poll, tells
 * the listener the banner loaded, and builds an HTML or VAST child view. Child views, the poll and
 * the URL parser all send events to onAdEvent, which routes impressions, clicks, failures, errors
 * and tracking URLs. Every failure goes through handleFailure, which stops both timers, reports
 * the error and moves state to FAILED.
 */
package io.liftoff.liftoffads.banner

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import io.liftoff.liftoffads.Ad
import io.liftoff.liftoffads.AdClickEvent
import io.liftoff.liftoffads.AdClickHandler
import io.liftoff.liftoffads.AdError
import io.liftoff.liftoffads.AdErrorEvent
import io.liftoff.liftoffads.AdErrorFactory
import io.liftoff.liftoffads.AdEvent
import io.liftoff.liftoffads.AdEventListener
import io.liftoff.liftoffads.AdFailEvent
import io.liftoff.liftoffads.AdLog
import io.liftoff.liftoffads.AdState
import io.liftoff.liftoffads.AdTrackEvent
import io.liftoff.liftoffads.common.AdEventTracker
import io.liftoff.liftoffads.common.AdEventType
import io.liftoff.liftoffads.common.AdLoader
import io.liftoff.liftoffads.common.AdRequest
import io.liftoff.liftoffads.common.AdRequestContext
import io.liftoff.liftoffads.common.AdSize
import io.liftoff.liftoffads.common.CountdownTimer
import io.liftoff.liftoffads.common.UrlParser
import io.liftoff.liftoffads.tracking.TrackingClient
import io.liftoff.liftoffads.util.DpConverter
import io.liftoff.liftoffads.util.ViewabilityChecker
import io.liftoff.proto.model.CreativeType
import io.liftoff.mediation.ErrorEvent

/**
 * The frame's layout size is the requested AdSize, converted from dp to pixels when the view is
 * built.
 */
public class BannerView internal constructor(
    private val activity: Activity,
    private val adUnitID: String,
    private val size: AdSize,
    private val listener: BannerListener
) : FrameLayout(activity) {

    /**
     * Shared by the event tracker, error reporting and the stored ad response; destroy() tears it
     * down.
     */
    private val adLoaderContext = AdRequestContext(activity, adUnitID)
    private val adTracker = AdEventTracker(adLoaderContext)

    /**
     * Moves from IDLE to LOADING to READY, or to FAILED from any point; nothing here returns it to
     * IDLE.
     */
    private var state = AdState.IDLE

    private var ad: Ad? = null
    private var adView: View? = null

    private var expiryTimer: CountdownTimer? = null
    private var impressionTimer: CountdownTimer? = null
    /**
     * Set once the first impression is handled, so the poll and a VAST creative cannot both report
     * one.
     */
    private var impressionTracked = false

    private val urlParser = UrlParser(this::onAdEvent)

    public interface BannerListener {
        public fun onBannerLoaded(banner: BannerView)
        public fun onBannerImpression(banner: BannerView)
        public fun onBannerFailed(banner: BannerView, reason: String?)
        public fun onBannerDisplayFailed(banner: BannerView, reason: String?)
        public fun onBannerClicked(banner: BannerView)
    }

    public companion object {
        /**
         * How an app creates a banner: add it to a layout, then call load().
         */
        @JvmStatic
        public fun create(activity: Activity, adUnitID: String, size: AdSize, listener: BannerListener): BannerView =
            BannerView(activity, adUnitID, size, listener)
    }

    init {
        this.layoutParams = LayoutParams(
            DpConverter.dpToPx(activity, size.width),
            DpConverter.dpToPx(activity, size.height)
        )
    }

    /**
     * A non-empty bid response is parsed directly; a null or empty one triggers a network request
     * sized to the banner.
     */
    public fun load(bidResponse: String?) {

        // Only the first call does anything: after that the state is never IDLE again, so a second
        // load only logs.
        if (this.state != AdState.IDLE) {
            AdLog.log("LOBanner", "load() called for banner $adUnitID while in invalid state $state")
            return
        }

        // Resetting before REQUEST means the tracker's events cover only this load.
        adTracker.reset()
        adTracker.track(AdEventType.REQUEST)
        this.state = AdState.LOADING

        if (bidResponse != null && bidResponse.isNotEmpty()) {
            AdLoader.loadFromResponse(bidResponse, this::onAdLoaderResult)
        } else {
            val request = AdRequest(width = size.width, height = size.height)
            AdLoader.load(activity, adUnitID, request, this::onAdLoaderResult)
        }
    }

    /**
     * Cancels both timers so neither fires into a detached banner; state is left as it is.
     */
    public fun destroy() {
        adLoaderContext.destroy()
        expiryTimer?.cancel()
        impressionTimer?.cancel()
    }

    private fun showAd() {

        // getCurrentAd has already reported a display failure when it returns null.
        val ad = getCurrentAd("showAd()") ?: return
        adTracker.track(AdEventType.SHOW)

        removeAllViews()

        try {
            val handler = AdEventListener(this::onAdEvent)

            // HTML and HTML_VIDEO share one view; any other creative type fails the display
            // without adding a view.
            val newView: View = when (ad.creativeType) {
                CreativeType.HTML, CreativeType.HTML_VIDEO -> HtmlBannerView(activity, ad, handler)
                CreativeType.VAST_VIDEO -> VastBannerView(activity, ad, handler)
                else -> return handleDisplayFailure(
                    AdErrorFactory.create(
                        ErrorEvent.Reason.AD_RESPONSE_INVALID_CREATIVE_TYPE,
                        ad.creativeType.toString()
                    )
                )
            }

            adView = newView
            addView(newView)
        } catch (t: Exception) {
            // Exceptions thrown while building a creative view become display failures rather than
            // crashing the host app.
            handleDisplayFailure(
                AdErrorFactory.create(
                    ErrorEvent.Reason.UNEXPECTED_VIEW_ERROR,
                    "Ad show failed",
                    t
                )
            )
        }
    }

    private fun onAdLoaderResult(result: Result<Ad>) {

        // RESPONSE is tracked for both outcomes, before the result is checked.
        adTracker.track(AdEventType.RESPONSE)

        result.onSuccess {
            adLoaderContext.updateAdResponse(it.adResponse)
            this.ad = it
            this.state = AdState.READY

            // Fires once if the ad is still not displayed when it expires
            expiryTimer = CountdownTimer(it.expirationSeconds * 1000L, false) {
                // The window is expirationSeconds * 1000L in Long arithmetic, for example 300 s
                // becomes 300000 ms; a failure cancels the impression poll too.
                handleDisplayFailure(
                    AdErrorFactory.create(
                        ErrorEvent.Reason.AD_EXPIRED,
                        "ad was not displayed before it expired"
                    )
                )
            }.apply { start() }

            // Polls until the ad view becomes viewable, then reports the impression
            impressionTimer = CountdownTimer(100L, true) {
                // Checked every 100 ms; the poll cancels itself after the first viewable check.
                if (ViewabilityChecker.isViewable(adView)) {
                    onAdEvent(AdEvent(AdEvent.BusMessageType.IMPRESSION))
                    impressionTimer?.cancel()
                }
            }.apply { start() }

            // Called before showAd, so the listener can hear "loaded" and then a display failure.
            listener.onBannerLoaded(this)
            showAd()
        }

        // Errors that are not AdError are wrapped as UNEXPECTED_AD_LOAD_ERROR with the cause kept.
        result.onFailure { e ->
            if (e is AdError) {
                handleLoadFailure(e)
            } else {
                handleLoadFailure(
                    AdErrorFactory.create(
                        ErrorEvent.Reason.UNEXPECTED_AD_LOAD_ERROR,
                        "Ad load failed",
                        e
                    )
                )
            }
        }
    }

    /**
     * Each cast assumes the event's type matches its subclass; an unknown type is only reported,
     * not failed.
     */
    private fun onAdEvent(event: AdEvent) {

        when (event.type) {
            AdEvent.BusMessageType.IMPRESSION -> handleImpression()
            AdEvent.BusMessageType.CLICK -> handleClick(event as AdClickEvent)
            AdEvent.BusMessageType.FAIL -> handleAdFail(event as AdFailEvent)
            AdEvent.BusMessageType.ERROR -> handleAdError(event as AdErrorEvent)
            AdEvent.BusMessageType.TRACK -> handleAdTrack(event as AdTrackEvent)
            else -> adLoaderContext.reportError(
                AdErrorFactory.create(
                    ErrorEvent.Reason.INVALID_AD_EVENT,
                    event.type.toString()
                )
            )
        }
    }

    private fun handleImpression() {

        // The viewability poll and a VAST creative each report the impression; only the first counts.
        if (impressionTracked) return

        // The expiry timer is cancelled even if the ad turns out to be missing below.
        expiryTimer?.cancel()

        val ad = getCurrentAd("Impression event") ?: return
        // The flag is set only after an ad is confirmed, so a null ad does not block a later
        // impression.
        impressionTracked = true
        adTracker.track(AdEventType.DISPLAY)

        val url = urlParser.parseUrl(
            ad.impressionUrl,
            ErrorEvent.Reason.AD_RESPONSE_INVALID_IMPRESSION_URL
        )

        // A URL that fails to parse skips the tracking request, but the listener is still told of
        // the impression.
        if (url != null) {
            TrackingClient.instance().track(url)
        }

        listener.onBannerImpression(this)
    }

    private fun handleClick(event: AdClickEvent) {
        val ad = getCurrentAd("Click event") ?: return
        AdLog.log("LOBanner", "Click received with URL = " + event.url)
        adTracker.track(AdEventType.CLICK)
        // The click is handled against the ad's list of valid click hosts.
        AdClickHandler.handleClick(event, ad.id, ad.adResponse.validClickHostsList, activity)
        listener.onBannerClicked(this)
    }

    private fun handleAdFail(event: AdFailEvent) {
        handleDisplayFailure(event.error)
    }

    /**
     * Creative errors are only reported; unlike handleAdFail, they do not fail the banner.
     */
    private fun handleAdError(event: AdErrorEvent) {
        adLoaderContext.reportError(event.error)
    }

    private fun handleAdTrack(event: AdTrackEvent) {
        TrackingClient.instance().track(event.url)
    }

    /**
     * Returns the stored ad; on null it also fails the display, naming the caller in the message.
     */
    private fun getCurrentAd(method: String): Ad? {

        if (ad == null) {
            handleDisplayFailure(
                AdErrorFactory.create(
                    ErrorEvent.Reason.FATAL_DATA_ERROR,
                    "$method catastrophic error: null ad"
                )
            )
        }

        return ad
    }

    /**
     * Load failures and display failures share handleFailure and differ only in which listener
     * method they call.
     */
    private fun handleLoadFailure(error: AdError) {
        handleFailure(error)
        listener.onBannerFailed(this, error.message)
    }

    private fun handleDisplayFailure(error: AdError) {
        handleFailure(error)
        listener.onBannerDisplayFailed(this, error.message)
    }

    /**
     * Setting FAILED keeps load() inert afterwards.
     */
    private fun handleFailure(error: AdError) {

        expiryTimer?.cancel()
        impressionTimer?.cancel()

        adLoaderContext.reportError(error)
        this.state = AdState.FAILED

        if (AdLog.isDebugMode()) {
            Toast.makeText(context, error.message, Toast.LENGTH_LONG).show()
        }
    }
}
