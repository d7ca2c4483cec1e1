package io.liftoff.liftoffads.banner

import android.app.Activity
import io.liftoff.liftoffads.Ad
import io.liftoff.liftoffads.AdEventListener
import io.liftoff.liftoffads.common.CompanionWebView

/**
 * Shows the ad's HTML markup in a web view that fills the banner.
 */
internal class HtmlBannerView(activity: Activity, ad: Ad, listener: AdEventListener) :
    BaseAdView(activity, ad, listener) {

    init {
        val webView = CompanionWebView(activity, this)
        webView.loadHtml(ad.markup)
        addView(webView)
    }

    override val TAG: String
        get() = "HTMLBannerView"
}
