package io.liftoff.liftoffads.interstitials

import android.os.Bundle
import io.liftoff.liftoffads.AdEvent

/**
 * Shows the ad's HTML markup on the whole screen. The impression is posted once the page has
 * loaded, which also stops the dismiss timer.
 */
internal open class HTMLInterstitialActivity : InterstitialActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ad = ad ?: return

        val view = ViewFactory.createHTMLView(this, this)
        view.onLoaded = {
            dismissTimer?.cancel()
            eventBus?.post(AdEvent(AdEvent.BusMessageType.IMPRESSION))
        }
        view.loadHtml(ad.markup)
        setContentView(view)
    }
}

/**
 * UNIFIED_HTML markup is shown the same way as HTML.
 */
internal class UnifiedInterstitialActivity : HTMLInterstitialActivity()
