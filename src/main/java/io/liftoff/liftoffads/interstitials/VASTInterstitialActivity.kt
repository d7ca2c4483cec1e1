/*
 * Shows a VAST video interstitial. The video plays in InterstitialLayout's player, while its HTML
 * companion is loaded hidden at once and revealed when the video completes. The activity is both
 * the player's listener and the tracking host. Readiness, progress, completion and failure all
 * arrive here and drive the impression, the VAST tracking events and the progress bar. onReady
 * stops the dismiss timer and starts playback.
 */
package io.liftoff.liftoffads.interstitials

import android.net.Uri
import android.os.Bundle
import android.view.View
import io.liftoff.liftoffads.AdError
import io.liftoff.liftoffads.AdErrorFactory
import io.liftoff.liftoffads.AdEvent
import io.liftoff.liftoffads.AdFailEvent
import io.liftoff.liftoffads.AdTrackEvent
import io.liftoff.liftoffads.common.UrlParser
import io.liftoff.liftoffads.common.VastPlayerHost
import io.liftoff.liftoffads.common.VastTracking
import io.liftoff.liftoffads.common.VastTrackingHost
import io.liftoff.mediation.ErrorEvent
import io.liftoff.proto.model.Vast.Companion.TrackingEvent.EventType as CompanionEventType
import io.liftoff.proto.model.Vast.Creative.TrackingEvent.EventType

/**
 * Plays a VAST video on the screen that InterstitialLayout builds, with a progress bar and the
 * seconds left, then shows the companion when the video completes.
 */
internal class VASTInterstitialActivity :
    InterstitialActivity(),
    VastPlayerHost.VastPlayerListener,
    VastTrackingHost {

    private lateinit var layout: InterstitialLayout
    private lateinit var vastTracking: VastTracking
    /**
     * Invalid impression URLs reach the bus as error events, while valid ones are posted as track
     * events.
     */
    private val urlParser = UrlParser { eventBus?.post(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ad = ad ?: return

        vastTracking = VastTracking(ad.vast, this)
        layout = InterstitialLayout(this, this, this)
        layout.closeButton.setOnClickListener { handleCloseRequest() }
        // The companion is loaded now but kept hidden, so it is ready the moment the video ends.
        layout.htmlView.visibility = View.INVISIBLE
        layout.htmlView.loadHtml(ad.vast.companion.html)
        layout.videoPlayer.load(Uri.parse(ad.vast.creative.url))
        setContentView(layout.getRootLayout())
    }

    override fun onCountdownTick() {
        super.onCountdownTick()
        // Rounds up to whole seconds: 1500 ms left shows 2, 1000 ms shows 1, and 1 ms still shows
        // 1.
        layout.titleText.text = ((remainingMillis + 999) / 1000).toString()
    }

    override fun onReady() {
        dismissTimer?.cancel()
        layout.videoPlayer.play()

        for (s in ad?.vast?.impressionUrlsList.orEmpty()) {
            urlParser.parseUrl(s, ErrorEvent.Reason.VAST_INVALID_IMPRESSION_URL)?.let { eventBus?.post(AdTrackEvent(it)) }
        }
        eventBus?.post(AdEvent(AdEvent.BusMessageType.IMPRESSION))
        vastTracking.track(EventType.CREATIVE_VIEW)
    }

    /**
     * Fills the progress bar and sends START, then each quartile as playback passes it.
     */
    override fun onProgress(elapsed: Long, total: Long) {
        if (total <= 0) return
        layout.bottomBar.layoutParams = layout.bottomBar.layoutParams.apply {
            // Scales the fill to the track's width: a 1000 px track at 30 s of 60 s gives 500 px.
            width = (layout.topBar.width * elapsed / total).toInt()
        }
        // At 30 s of 60 s, 4 * 30000 / 60000 = 2, which is MIDPOINT. At the very end the value
        // reaches 4 and is skipped, and onComplete sends COMPLETE instead. The elapsed > 0 check
        // holds START back until playback has moved.
        val quartile = (4 * elapsed / total).toInt()
        if (elapsed > 0 && quartile < QUARTILES.size) vastTracking.track(QUARTILES[quartile])
    }

    override fun onComplete() {
        layout.videoPlayer.visibility = View.INVISIBLE
        layout.htmlView.visibility = View.VISIBLE
        layout.htmlView.setMRAIDViewable(true)

        vastTracking.track(EventType.COMPLETE)
        vastTracking.track(CompanionEventType.CREATIVE_VIEW)
    }

    override fun onFailure() {
        onAdFailed(AdFailEvent(AdErrorFactory.create(ErrorEvent.Reason.VIDEO_FAILED_TO_PLAY, "Video player in error state")))
    }

    override fun onError(error: AdError) {
        onAdError(error)
    }

    companion object {
        private val QUARTILES = listOf(
            EventType.START,
            EventType.FIRST_QUARTILE,
            EventType.MIDPOINT,
            EventType.THIRD_QUARTILE
        )
    }
}
