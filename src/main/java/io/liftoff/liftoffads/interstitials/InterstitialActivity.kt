/*
 * Hosts a full-screen interstitial ad and relays its lifecycle and user actions to an EventBus
 * found by the ID in the launching intent. onCreate resolves the bus and the parcelled Ad, derives
 * the reward delay and remaining time from it, and builds the timers. onResume and onPause resume
 * and pause those timers, and every exit path ends in dismissAd, which cancels the timers, posts
 * DISMISS and finishes. The rewarded flag links the reward timer, timer pausing and close
 * requests: once it is set, the reward timer is left alone and a close request dismisses at once.
 * Ad callbacks arriving through AdEventListener are forwarded as bus events.
 */
package io.liftoff.liftoffads.interstitials

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import io.liftoff.liftoffads.Ad
import io.liftoff.liftoffads.AdClickEvent
import io.liftoff.liftoffads.AdError
import io.liftoff.liftoffads.AdErrorEvent
import io.liftoff.liftoffads.AdErrorFactory
import io.liftoff.liftoffads.AdEvent
import io.liftoff.liftoffads.AdEvent.BusMessageTarget
import io.liftoff.liftoffads.AdEvent.BusMessageType
import io.liftoff.liftoffads.AdFailEvent
import io.liftoff.liftoffads.AdLog
import io.liftoff.liftoffads.AdTrackEvent
import io.liftoff.liftoffads.EventBus
import io.liftoff.liftoffads.common.AdEventListener
import io.liftoff.liftoffads.common.CountdownTimer
import io.liftoff.liftoffads.common.Orientation
import io.liftoff.mediation.MediationProto.MediationAd
import io.liftoff.mediation.ErrorEvent.Reason
import java.net.URL

internal abstract class InterstitialActivity : AppCompatActivity(), AdEventListener {
    private var rewarded: Boolean = false
    /**
     * Period of the repeating countdown timer; each tick subtracts this amount from
     * remainingMillis.
     */
    private val tickIntervalMillis = 500L
    /**
     * Stays -1 unless the ad has tracking data; for example, rewardDelaySeconds 2.5 gives 2500.
     */
    private var rewardDelayMillis = -1L

    /**
     * Ad time left, taken from durationSeconds; for example, 15 s gives 15000, which reaches 0
     * after 30 ticks of 500.
     */
    var remainingMillis = -1L
        private set

    var countdownTimer: CountdownTimer? = null
        private set

    var dismissTimer: CountdownTimer? = null
        private set

    var rewardTimer: CountdownTimer? = null
        private set

    var ad: Ad? = null
        private set

    var eventBus: EventBus? = null
        private set

    override fun onBackPressed() {
        // Back presses are ignored
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        AdLog.log(TAG, "onCreate")

        super.onCreate(savedInstanceState)

        // Without a bus nothing can be reported, so the activity just closes; dismissAd posts
        // nothing here because eventBus is still null.
        val bus = intent.getStringExtra("eventBusID")?.let {
            EventBus.find(it)
        }

        if (bus == null) {
            dismissAd()
            return
        }

        eventBus = bus

        val ad = intent.getParcelableExtra<Ad>("ad")
        if (ad == null) {
            bus.post(AdFailEvent(AdErrorFactory.create(Reason.FATAL_DATA_ERROR, "Unable to load ad from intent")))
            dismissAd()
            return
        }

        this.ad = ad

        // Only ads with tracking data get a reward timer; otherwise rewardTimer stays null and
        // close requests dismiss directly.
        ad.tracking?.let {
            rewardDelayMillis = (it.rewardDelaySeconds * 1000).toLong()

            rewardTimer = CountdownTimer(rewardDelayMillis, autoRestart = false) { onRewardEarned() }
        }

        remainingMillis = (ad.durationSeconds * 1000).toLong()

        // This timer is not started here; it is only resumed from resumeTimers in onResume.
        countdownTimer = CountdownTimer(tickIntervalMillis, autoRestart = true) { onCountdownTick() }
        // One-shot 5000 ms timer, started at once, whose callback is dismissAd.
        dismissTimer = CountdownTimer(5000, autoRestart = false) { dismissAd() }.also { it.start() }
    }

    override fun onResume() {
        AdLog.log(TAG, "onResume")

        super.onResume()

        // If onCreate returned before setting ad, this reports a fatal data error and closes
        // instead of touching the timers.
        if (!ensureAdReady()) return

        resumeTimers()
    }

    override fun onPause() {
        AdLog.log(TAG, "onPause")

        super.onPause()

        if (!ensureAdReady()) return

        pauseTimers()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        AdLog.log(TAG, "onConfigurationChanged")

        super.onConfigurationChanged(newConfig)
    }

    /**
     * The reward timer is skipped once rewarded, because onRewardEarned has already cancelled it.
     */
    open fun pauseTimers() {
        ad?.tracking?.let {
            if (!rewarded) rewardTimer?.pause()
        }

        countdownTimer?.pause()
    }

    open fun resumeTimers() {
        // Bars are hidden again on every resume, including when the reward dialog continues.
        hideSystemBars()

        ad?.tracking?.let {
            if (!rewarded) rewardTimer?.resume()
        }

        countdownTimer?.resume()
    }

    internal open fun onCountdownTick() {
        // For example, 1200 ms left becomes 700, then 200, then -300, which is clamped to 0.
        remainingMillis -= tickIntervalMillis

        // next tick could be negative if interval doesn't divide evenly into total duration
        if (remainingMillis <= 0) remainingMillis = 0
    }

    /**
     * With eventBus null, as when onCreate found no bus, the timers are cancelled and the activity
     * finishes without posting anything.
     */
    internal open fun dismissAd() {
        dismissTimer?.cancel()
        countdownTimer?.cancel()
        rewardTimer?.cancel()

        eventBus?.post(AdEvent(BusMessageType.DISMISS))

        finish()
    }

    /**
     * An ad with tracking that has not yet paid out asks the user to confirm leaving; any other
     * close request dismisses immediately.
     */
    internal fun handleCloseRequest() {
        ad?.tracking?.let {
            if (!rewarded) {
                showRewardDialog(it)
            } else {
                dismissAd()
            }
        } ?: dismissAd()
    }

    private fun ensureAdReady(): Boolean {
        ad ?: run {
            eventBus?.post(AdFailEvent(AdErrorFactory.create(Reason.FATAL_DATA_ERROR, "ad was not initialized")))

            dismissAd()

            return false
        }

        return true
    }

    private fun showRewardDialog(tracking: MediationAd.Tracking) {
        // The timers stay paused while the dialog is open, so no reward time accrues. Continue,
        // or cancelling the dialog, resumes them, and close dismisses the ad.
        pauseTimers()

        val dialog = AlertDialog.Builder(this).apply {
            setTitle(tracking.dialogTitle)
            setMessage(tracking.dialogMessage)
            setNegativeButton(tracking.closeButtonText) { _, _ ->
                AdLog.log(TAG, "Reward dialog close")
                dismissAd()
            }
            setPositiveButton(tracking.continueButtonText) { _, _ ->
                AdLog.log(TAG, "Reward dialog continue")
                resumeTimers()
            }
            // Cancelling the dialog, such as with back or an outside tap, is handled the same as
            // continue.
            setOnCancelListener { resumeTimers() }
        }

        dialog.show()
    }

    private fun onRewardEarned() {
        // This guard makes the REWARD event post at most once, even if the callback runs again.
        if (rewarded) return
        rewarded = true

        rewardTimer?.cancel()

        eventBus?.post(AdEvent(BusMessageType.REWARD))
    }

    companion object {
        private const val TAG = "InterstitialActivity"
    }

    //region AdEventListener

    override fun onOpenBrowser(url: URL) {
        eventBus?.post(AdClickEvent(url, BusMessageTarget.BROWSER))
    }

    override fun onCloseRequested() {
        handleCloseRequest()
    }

    /**
     * allowOrientationChange is ignored; only a non-null forceOrientation changes
     * requestedOrientation, and NONE lets the sensor pick any orientation.
     */
    override fun onSetOrientationProperties(allowOrientationChange: Boolean?, forceOrientation: Orientation?) {
        AdLog.log(TAG, "onSetOrientationProperties")

        forceOrientation
            ?.let {
                this.requestedOrientation = when (it) {
                    Orientation.LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    Orientation.PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                    Orientation.NONE -> ActivityInfo.SCREEN_ORIENTATION_SENSOR
                }
            }
    }

    /**
     * Failures end the ad, while onAdError only reports the error and keeps it showing.
     */
    override fun onAdFailed(fail: AdFailEvent) {
        eventBus?.post(fail)
        dismissAd()
    }

    override fun onAdError(error: AdError) {
        eventBus?.post(AdErrorEvent(error))
    }

    override fun onOpenStoreUrl(url: URL) {
        // Store URLs are posted as a tracking event, not as a browser click.
        eventBus?.post(AdTrackEvent(url))
    }

    //endregion
}
