/*
 * Drives one interstitial ad through a single run of states, from IDLE to LOADING to READY to
 * COMPLETED, or to FAILED at any point, and reports each step to an InterstitialListener. load()
 * gets an ad from AdLoader, and handleLoaderResult stores it and starts an expiry timer. showAd()
 * then launches an activity chosen by markup type and passes it an EventBus ID. Messages on that
 * bus come back through onAdEvent, which handles impressions, clicks, dismissals and failures.
 * Every failure path ends in markFailed, which stops both timers, reports the error and sets
 * FAILED.
 */
package io.liftoff.liftoffads.interstitials

import android.app.Activity
import android.content.Intent
import android.widget.Toast
import io.liftoff.liftoffads.Ad
import io.liftoff.liftoffads.AdClickEvent
import io.liftoff.liftoffads.AdError
import io.liftoff.liftoffads.AdErrorEvent
import io.liftoff.liftoffads.AdEvent
import io.liftoff.liftoffads.AdFailEvent
import io.liftoff.liftoffads.AdMetricEvent
import io.liftoff.liftoffads.AdState
import io.liftoff.liftoffads.AdTrackEvent
import io.liftoff.liftoffads.AdErrorFactory
import io.liftoff.liftoffads.AdLog
import io.liftoff.liftoffads.AdClickHandler
import io.liftoff.liftoffads.EventBus
import io.liftoff.liftoffads.common.AdEventType
import io.liftoff.liftoffads.common.AdEventTracker
import io.liftoff.liftoffads.common.AdLoader
import io.liftoff.liftoffads.common.AdRequestContext
import io.liftoff.liftoffads.common.CountdownTimer
import io.liftoff.liftoffads.common.UrlParser
import io.liftoff.liftoffads.tracking.TrackingClient
import io.liftoff.liftoffads.util.DpConverter
import io.liftoff.proto.ads.AdResponse.MarkupType
import io.liftoff.mediation.ErrorEvent

class InterstitialController(
    private val activity: Activity,
    private val adUnitId: String,
    private val listener: InterstitialListener) {
    private val adReporter = AdRequestContext(activity, adUnitId)
    private val eventTracker = AdEventTracker(adReporter)
    /**
     * Null only when building the bus threw in init; showAd() then returns without showing
     * anything.
     */
    private val eventBus: EventBus?
    private val urlResolver =
        UrlParser { event -> onAdEvent(event) }

    /**
     * State only moves forward. load() accepts IDLE alone, so after COMPLETED or FAILED this
     * controller can't load again.
     */
    private var state = AdState.IDLE
    private var currentAd: Ad? = null
    private var expiryTimer: CountdownTimer? = null

    // Started when the ad is shown; fails the display if no impression or dismissal arrives in time.
    private val displayTimeout = CountdownTimer(5000, false) {
        handleDisplayFailure(AdErrorFactory.create(ErrorEvent.Reason.AD_DISPLAY_TIMED_OUT, "Ad timed out after 5 seconds"))
    }

    /**
     * This runs after state, adReporter and displayTimeout are set up, which handleLoadFailure
     * needs because markFailed touches all three. If the bus fails, state is left at FAILED, so
     * later load() calls are refused.
     */
    init {
        eventBus = try {
            EventBus(::onAdEvent)
        } catch (e: Exception) {
            handleLoadFailure(AdErrorFactory.create(ErrorEvent.Reason.FATAL_DATA_ERROR, "Catastrophic error: failed to create event bus", e))
            null
        }
    }

    fun load(adResponse: String?) {
        if (state != AdState.IDLE) {
            AdLog.log("LOInterstitial", "load() called for interstitial $adUnitId while in invalid state $state")
            return
        }
        eventTracker.reset()
        eventTracker.track(AdEventType.REQUEST)
        state = AdState.LOADING
        // A non-empty response string is loaded as it is. A null or empty one falls back to a
        // request by ad unit, with parameters from DpConverter. Both paths end in
        // handleLoaderResult.
        if (adResponse != null && adResponse.isNotEmpty()) {
            AdLoader.loadFromResponse(adResponse) { handleLoaderResult(it) }
        } else {
            val adRequest = DpConverter.requestParams(activity)
            AdLoader.load(activity, adUnitId, adRequest) { handleLoaderResult(it) }
        }
    }

    fun showAd() {
        // Calling this before READY, or again after COMPLETED, only reports an error; the listener
        // hears nothing.
        if (state != AdState.READY) {
            adReporter.reportError(AdErrorFactory.create(ErrorEvent.Reason.SHOW_INTERSTITIAL_CALLED_BEFORE_READY, "State was $state"))
            return
        }
        val ad = requireAd("showAd()") ?: return
        if (eventBus == null) return

        // The timeout starts and SHOW is recorded before the markup check, so an unsupported type
        // is still tracked as shown; handleDisplayFailure then cancels the timeout.
        displayTimeout.start()
        eventTracker.track(AdEventType.SHOW)

        val intentClass = when (ad.markupType) {
            MarkupType.HTML -> HTMLInterstitialActivity::class.java
            MarkupType.VAST -> VASTInterstitialActivity::class.java
            MarkupType.UNIFIED_HTML -> UnifiedInterstitialActivity::class.java
            else -> {
                handleDisplayFailure(AdErrorFactory.create(ErrorEvent.Reason.AD_RESPONSE_INVALID_CREATIVE_TYPE, ad.creativeType.toString()))
                return
            }
        }
        val intent = Intent(activity, intentClass)
        // The launched activity gets the ad and the bus ID; what it posts on that bus arrives in
        // onAdEvent.
        intent.putExtra("ad", ad)
        intent.putExtra("eventBusID", eventBus.id)
        activity.startActivity(intent)
        // A shown ad can't be shown again.
        state = AdState.COMPLETED
        listener.onInterstitialShown(this)
    }

    fun destroy() {
        adReporter.destroy()
        eventBus?.destroy()
        displayTimeout.cancel()
        expiryTimer?.cancel()
    }

    private fun handleLoaderResult(result: Result<Ad>) {
        eventTracker.track(AdEventType.RESPONSE)
        result.onSuccess {
            adReporter.updateAdResponse(it.adResponse)
            currentAd = it
            state = AdState.READY
            // Expiry runs from load, not from show. For example, expirationSeconds 3600 gives
            // 3,600,000 ms. If it fires before an impression, a display failure is reported even
            // if showAd() was never called.
            expiryTimer = CountdownTimer((it.expirationSeconds * 1000).toLong(), false) {
                handleDisplayFailure(AdErrorFactory.create(ErrorEvent.Reason.AD_EXPIRED, "ad was not displayed before it expired"))
            }
            expiryTimer?.start()
            listener.onInterstitialLoaded(this)
        }
        result.onFailure {
            // Errors that are not AdError are wrapped as UNEXPECTED_AD_LOAD_ERROR with the
            // original as cause, so onInterstitialFailed is still called.
            when (it) {
                is AdError -> handleLoadFailure(it)
                else -> handleLoadFailure(AdErrorFactory.create(ErrorEvent.Reason.UNEXPECTED_AD_LOAD_ERROR, "Ad load failed", it))
            }
        }
    }

    /**
     * The casts rely on each type arriving with its matching event class. An unknown type is only
     * reported and changes no state.
     */
    private fun onAdEvent(event: AdEvent) {
        when (event.type) {
            AdEvent.BusMessageType.IMPRESSION -> handleImpression()
            AdEvent.BusMessageType.CLICK -> handleClick(event as AdClickEvent)
            AdEvent.BusMessageType.DISMISS -> handleDismiss()
            AdEvent.BusMessageType.FAIL -> handleFailEvent(event as AdFailEvent)
            AdEvent.BusMessageType.ERROR -> handleErrorEvent(event as AdErrorEvent)
            AdEvent.BusMessageType.METRIC -> handleMetricEvent(event as AdMetricEvent)
            AdEvent.BusMessageType.TRACK -> handleTrackEvent(event as AdTrackEvent)
            AdEvent.BusMessageType.REWARD -> handleReward()
            else -> adReporter.reportError(AdErrorFactory.create(ErrorEvent.Reason.INVALID_AD_EVENT, event.type.toString()))
        }
    }

    private fun handleImpression() {
        // Expiry is cancelled before the null check, so it stops even when requireAd fails; in
        // that case the failure path cancels the display timeout.
        expiryTimer?.cancel()
        val ad = requireAd("Impression event") ?: return
        displayTimeout.cancel()
        eventTracker.track(AdEventType.DISPLAY)
        val impressionURL = urlResolver.parseUrl(ad.impressionUrl, ErrorEvent.Reason.AD_RESPONSE_INVALID_IMPRESSION_URL)
        // A bad impression URL gives null and skips the tracking ping, but the listener is still
        // told of the impression.
        if (impressionURL != null) {
            TrackingClient.instance().track(impressionURL)
        }
        listener.onInterstitialImpression(this)
    }

    private fun handleClick(event: AdClickEvent) {
        val ad = requireAd("Click event") ?: return
        AdLog.log("LOInterstitial", "Click received with URL = ${event.url}")
        eventTracker.track(AdEventType.CLICK)
        AdClickHandler.handleClick(event, ad.id, ad.adResponse.validClickHostsList, activity)
        listener.onInterstitialClicked(this)
    }

    /**
     * Both timers stop so neither can report a failure after the ad is closed.
     */
    private fun handleDismiss() {
        displayTimeout.cancel()
        expiryTimer?.cancel()
        state = AdState.COMPLETED
        listener.onInterstitialDismissed(this)
    }

    private fun handleFailEvent(event: AdFailEvent) {
        // A FAIL event fails the display and sets FAILED, whereas an ERROR event is only reported.
        handleDisplayFailure(event.error)
    }

    private fun handleErrorEvent(event: AdErrorEvent) {
        adReporter.reportError(event.error)
    }

    private fun handleMetricEvent(event: AdMetricEvent) {
        adReporter.reportMetric(event.metric)
    }

    private fun handleTrackEvent(event: AdTrackEvent) {
        TrackingClient.instance().track(event.url)
    }

    private fun handleReward() {
        AdLog.log("LOInterstitial", "Reward event")
        listener.onRewardEarned(this)
    }

    /**
     * A missing ad already fails the display here, so callers just return on null without
     * reporting again.
     */
    private fun requireAd(context: String): Ad? {
        if (currentAd == null) {
            handleDisplayFailure(AdErrorFactory.create(ErrorEvent.Reason.FATAL_DATA_ERROR, "$context catastrophic error: null ad"))
        }
        return currentAd
    }

    /**
     * Load and display failures share markFailed and differ only in which listener method is
     * called.
     */
    private fun handleLoadFailure(error: AdError) {
        markFailed(error)
        listener.onInterstitialFailed(this, error.message)
    }

    private fun handleDisplayFailure(error: AdError) {
        markFailed(error)
        listener.onInterstitialDisplayFailed(this, error.message)
    }

    private fun markFailed(error: AdError) {
        // A pending timeout or expiry could otherwise report a second failure later.
        expiryTimer?.cancel()
        displayTimeout.cancel()
        adReporter.reportError(error)
        state = AdState.FAILED
        if (AdLog.isDebugMode()) {
            Toast.makeText(activity, error.message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Every callback receives the controller, so one listener can serve several controllers.
     */
    interface InterstitialListener {
        fun onInterstitialFailed(controller: InterstitialController, message: String?)

        fun onInterstitialLoaded(controller: InterstitialController)

        fun onInterstitialDisplayFailed(controller: InterstitialController, message: String?)

        fun onInterstitialShown(controller: InterstitialController)

        fun onInterstitialImpression(controller: InterstitialController)

        fun onInterstitialClicked(controller: InterstitialController)

        fun onInterstitialDismissed(controller: InterstitialController)

        fun onRewardEarned(controller: InterstitialController)
    }
}
