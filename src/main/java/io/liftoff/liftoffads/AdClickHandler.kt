package io.liftoff.liftoffads

import android.app.Activity
import android.content.Intent
import android.net.Uri

object AdClickHandler {
    private const val TAG = "AdClickHandler"

    /**
     * Opens the clicked URL only when its host is one of the ad's valid click hosts.
     */
    fun handleClick(event: AdClickEvent, adId: String, validClickHosts: List<String>, activity: Activity) {
        if (event.url.host !in validClickHosts) {
            AdLog.log(TAG, "Ad $adId: click host ${event.url.host} is not a valid click host, not opened")
            return
        }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(event.url.toString()))
        if (event.target == AdEvent.BusMessageTarget.PLAY_STORE) {
            intent.setPackage("com.android.vending")
        }
        activity.startActivity(intent)
    }
}
