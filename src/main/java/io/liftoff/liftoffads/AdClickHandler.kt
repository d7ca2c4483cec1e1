package io.liftoff.liftoffads

import android.app.Activity
import android.content.Intent
import android.net.Uri

object AdClickHandler {
    private const val TAG = "AdClickHandler"

    /**
     * Opens the clicked URL only when its host is one of the ad's valid click hosts. The system
     * picks the app for it: the store for a store URL, else the browser.
     */
    fun handleClick(event: AdClickEvent, adId: String, validClickHosts: List<String>, activity: Activity) {
        if (event.url.host !in validClickHosts) {
            AdLog.log(TAG, "Ad $adId: click host ${event.url.host} is not a valid click host, not opened")
            return
        }
        AdLog.log(TAG, "Ad $adId: opening ${event.url} for ${event.target}")
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(event.url.toString())))
    }
}
