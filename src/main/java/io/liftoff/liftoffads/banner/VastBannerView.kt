/*
 * Plays a VAST video inside a banner and then swaps in its companion HTML, passing every outcome
 * to the parent through an AdEventListener. The player and the companion web view are both created
 * and loaded at construction, with the companion hidden. Player callbacks drive the flow: ready
 * starts playback and reports impressions, progress reports quartile tracking, and completion
 * reveals the companion. Companion clicks and errors are turned into click, tracking and error
 * events for the parent.
 */
package io.liftoff.liftoffads.banner

import android.app.Activity
import android.net.Uri
import android.view.View
import io.liftoff.liftoffads.Ad
import io.liftoff.liftoffads.AdClickEvent
import io.liftoff.liftoffads.AdError
import io.liftoff.liftoffads.AdErrorEvent
import io.liftoff.liftoffads.AdErrorFactory
import io.liftoff.liftoffads.AdEvent
import io.liftoff.liftoffads.AdEventListener
import io.liftoff.liftoffads.AdFailEvent
import io.liftoff.liftoffads.AdLog
import io.liftoff.liftoffads.AdTrackEvent
import io.liftoff.liftoffads.common.CompanionWebView
import io.liftoff.liftoffads.common.UrlParser
import io.liftoff.liftoffads.common.VastPlayerHost
import io.liftoff.liftoffads.common.VastPlayerHost.VastPlayerListener
import io.liftoff.liftoffads.common.VastTracking
import io.liftoff.liftoffads.common.VastTrackingHost
import io.liftoff.mediation.ErrorEvent
import io.liftoff.proto.model.Vast
import kotlin.math.max
import kotlin.math.min

internal class VastBannerView(
    activity: Activity,
    ad: Ad,
    listener: AdEventListener) :
    BaseAdView(activity, ad, listener),
    VastPlayerListener,
    VastTrackingHost {

    private val vastPlayer = VastPlayerHost(activity, this)
    private val companionView = CompanionWebView(
        activity,
        this)

    private val urlParser = UrlParser(listener::onAdEvent)
    /**
     * Built on first use and not synchronized, so it assumes callbacks arrive on one thread.
     */
    private val vastTracking: VastTracking by lazy(LazyThreadSafetyMode.NONE) { VastTracking(this.ad.vast, this) }

    /**
     * The companion is added second, so in this FrameLayout it is drawn above the player; it stays
     * invisible until playback completes.
     */
    init {
        val uri = Uri.parse(
            this.ad.vast.creative.url
        )
        vastPlayer.load(uri)
        addView(vastPlayer)

        companionView.visibility = View.INVISIBLE
        companionView.loadHtml(
            this.ad.vast.companion.html
        )
        this.addView(companionView)
    }

    override val TAG: String
        get() = "VASTBannerView"

    override fun onReady() {
        AdLog.log(TAG, "onReady")

        vastPlayer.play()

        // Impression URLs that fail to parse are skipped; each valid one goes out as its own track
        // event.
        for (s in ad.vast.impressionUrlsList) {
            val url = urlParser.parseUrl(s, ErrorEvent.Reason.VAST_INVALID_IMPRESSION_URL)
            if (url != null) {
                listener.onAdEvent(AdTrackEvent(url))
            }
        }
        // BannerView drops this if its viewability poll has already reported the impression.
        listener.onAdEvent(AdEvent(AdEvent.BusMessageType.IMPRESSION))

        vastTracking.track(
            Vast.Creative.TrackingEvent.EventType.CREATIVE_VIEW
        )
    }

    override fun onFailure() {
        AdLog.log(TAG, "onFailure")
        listener.onAdEvent(
            AdFailEvent(
                AdErrorFactory.create(
                    ErrorEvent.Reason.VIDEO_FAILED_TO_PLAY,
                    "Video player in error state"
                )
            )
        )
    }

    override fun onProgress(elapsed: Long, total: Long) {
        // Progress is clamped to 0..1, for example elapsed 3000 and total 10000 give 0.3 and
        // FIRST_QUARTILE; quartile events repeat on every tick within a band unless VastTracking
        // dedupes them.
        val progress = min(1f, max(0f, elapsed / total.toFloat()))
        val eventType =
            when {
                (progress > 0) && (progress < 0.25) -> Vast.Creative.TrackingEvent.EventType.START
                (progress >= 0.25) && (progress < 0.5) -> Vast.Creative.TrackingEvent.EventType.FIRST_QUARTILE
                (progress >= 0.5) && (progress < 0.75) -> Vast.Creative.TrackingEvent.EventType.MIDPOINT
                (progress >= 0.75) && (progress < 1) -> Vast.Creative.TrackingEvent.EventType.THIRD_QUARTILE

                else -> Vast.Creative.TrackingEvent.EventType.UNKNOWN_TYPE
        }
        // Progress of exactly 0 or 1 maps to UNKNOWN_TYPE and is not tracked; completion is
        // tracked in onComplete instead.
        if (eventType != Vast.Creative.TrackingEvent.EventType.UNKNOWN_TYPE) {
            vastTracking.track(eventType)
        }
    }

    override fun onComplete() {
        AdLog.log(TAG, "onComplete")

        vastPlayer.visibility = View.INVISIBLE
        // The companion is also marked viewable for MRAID once it is shown.
        companionView.visibility = View.VISIBLE
        companionView.setMRAIDViewable(true)

        vastTracking.track(Vast.Creative.TrackingEvent.EventType.COMPLETE)
        vastTracking.track(Vast.Companion.TrackingEvent.EventType.CREATIVE_VIEW)
    }

    override fun onCompanionClick() {
        // Only static companions are handled here.
        if (ad.vast.companion.companionType != Vast.Companion.Type.STATIC) {
            return
        }

        val url = urlParser.parseUrl(
            ad.vast.companion.clickthroughUrl,
            ErrorEvent.Reason.COMPANION_INVALID_CLICKTHROUGH_URL
        )

        if (url != null) {
            listener.onAdEvent(
                AdClickEvent(
                    url,
                    AdEvent.BusMessageTarget.PLAY_STORE
                )
            )
        }

        // Click tracking URLs are sent even when the clickthrough URL fails to parse.
        for (s in ad.vast.companion.clickTrackingUrlsList) {
            val trackingUrl = urlParser.parseUrl(
                s,
                ErrorEvent.Reason.COMPANION_INVALID_CLICK_TRACKING_URL
            )

            if (trackingUrl != null) {
                listener.onAdEvent(AdTrackEvent(trackingUrl))
            }
        }
    }

    override fun onError(error: AdError) {
        // Passed on as an error event, which BannerView reports without failing the banner.
        listener.onAdEvent(AdErrorEvent(error))
    }
}
