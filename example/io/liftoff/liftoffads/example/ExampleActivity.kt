/*
 * Builds a screen with one banner and starts loading that banner and one interstitial at the same
 * time, printing each listener callback it receives. The activity is the listener for both ads.
 * The banner reports load, impression, failures and clicks. The interstitial is shown from its
 * loaded callback, so showAd() runs only after a successful load. Ad unit ids are read from system
 * properties, and a default is used when a property is unset.
 */
package io.liftoff.liftoffads.example

import android.app.Activity
import android.os.Bundle
import android.widget.LinearLayout
import io.liftoff.liftoffads.banner.BannerView
import io.liftoff.liftoffads.common.AdSize
import io.liftoff.liftoffads.interstitials.InterstitialController

/**
 * An app's screen: a banner in its layout, and an interstitial shown as soon as it has loaded.
 * The ad units come from the system properties `example.banner` and `example.interstitial`.
 * Each listener callback is printed.
 */
class ExampleActivity : Activity(), BannerView.BannerListener, InterstitialController.InterstitialListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When example.banner is unset, the unit "banner-html" is used; the requested size is 320
        // by 50.
        val banner = BannerView.create(this, System.getProperty("example.banner", "banner-html"), AdSize(320, 50), this)
        setContentView(LinearLayout(this).apply { addView(banner) })
        banner.load(null)
        // The controller is not kept in a field. It comes back to the activity through
        // onInterstitialLoaded, where it is shown.
        InterstitialController(this, System.getProperty("example.interstitial", "interstitial-html"), this).load(null)
    }

    override fun onBannerLoaded(banner: BannerView) = println("banner: loaded")
    override fun onBannerImpression(banner: BannerView) = println("banner: impression")
    override fun onBannerFailed(banner: BannerView, reason: String?) = println("banner: failed: $reason")
    override fun onBannerDisplayFailed(banner: BannerView, reason: String?) = println("banner: display failed: $reason")
    override fun onBannerClicked(banner: BannerView) = println("banner: clicked")

    override fun onInterstitialLoaded(controller: InterstitialController) {
        println("interstitial: loaded")
        // Showing the ad inside the loaded callback makes it appear as soon as it is ready, with
        // no user action in between.
        controller.showAd()
    }

    override fun onInterstitialFailed(controller: InterstitialController, message: String?) = println("interstitial: failed: $message")
    override fun onInterstitialDisplayFailed(controller: InterstitialController, message: String?) = println("interstitial: display failed: $message")
    override fun onInterstitialShown(controller: InterstitialController) = println("interstitial: shown")
    override fun onInterstitialImpression(controller: InterstitialController) = println("interstitial: impression")
    override fun onInterstitialClicked(controller: InterstitialController) = println("interstitial: clicked")
    override fun onInterstitialDismissed(controller: InterstitialController) = println("interstitial: dismissed")
    override fun onRewardEarned(controller: InterstitialController) = println("interstitial: reward earned")
}
