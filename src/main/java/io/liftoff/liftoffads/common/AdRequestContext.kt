/*
 * Sends one ad unit's errors and metrics to the ad server's error and metric endpoints. Each
 * report is tagged with the unit id and the id of the latest ad response. Reports sent before
 * updateAdResponse carry an empty ad id. After destroy, nothing more is sent.
 */
package io.liftoff.liftoffads.common

import android.content.Context
import com.google.protobuf.util.JsonFormat
import io.liftoff.liftoffads.AdError
import io.liftoff.liftoffads.AdLog
import io.liftoff.liftoffads.tracking.TrackingClient
import io.liftoff.mediation.ErrorEvent
import io.liftoff.proto.ads.AdResponse
import org.json.JSONObject
import java.net.URL

/**
 * Reports one ad unit's errors and metrics to the ad server, until it is destroyed.
 */
class AdRequestContext(context: Context, private val adUnitId: String) {
    private var adResponse: AdResponse? = null

    /**
     * Volatile so that a destroy made on one thread is seen by send running on another.
     */
    @Volatile
    private var destroyed = false

    fun updateAdResponse(response: AdResponse) {
        adResponse = response
    }

    fun reportError(error: AdError) {
        AdLog.log(TAG, "Ad unit $adUnitId error: ${error.message}")
        val event = ErrorEvent.newBuilder()
            .setReason(error.reason)
            .setMessage(error.message.orEmpty())
            .setAdUnitId(adUnitId)
            .setAdId(adResponse?.id.orEmpty())
            .build()
        send("error", JsonFormat.printer().omittingInsignificantWhitespace().print(event))
    }

    fun reportMetric(metric: AdEventTracker.Metric) {
        val json = JSONObject()
            .put("adUnitId", adUnitId)
            .put("adId", adResponse?.id.orEmpty())
            .put("event", metric.type.name)
            .put("millis", metric.millisSinceRequest)
        send("metric", json.toString())
    }

    fun destroy() {
        destroyed = true
    }

    private fun send(path: String, json: String) {
        if (!destroyed) TrackingClient.instance().post(URL("${AdLoader.serverUrl}/$path"), json)
    }

    companion object {
        private const val TAG = "AdRequestContext"
    }
}
