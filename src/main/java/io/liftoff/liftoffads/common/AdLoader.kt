/*
 * Turns ad server answers into Ad objects. loadFromResponse parses a bid response string on the
 * calling thread. load builds a request URL from the server base, ad unit and requested size, then
 * fetches and parses it on a new thread. Both use parse, which reads the JSON into an AdResponse
 * and rejects a VAST ad that has no VAST data. Both post the Result through one main-thread
 * handler.
 */
package io.liftoff.liftoffads.common

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.protobuf.InvalidProtocolBufferException
import com.google.protobuf.util.JsonFormat
import io.liftoff.liftoffads.Ad
import io.liftoff.liftoffads.AdErrorFactory
import io.liftoff.liftoffads.tracking.TrackingClient
import io.liftoff.mediation.ErrorEvent
import io.liftoff.proto.ads.AdResponse
import io.liftoff.proto.model.CreativeType
import java.io.IOException
import java.net.URL
import kotlin.concurrent.thread

/**
 * Turns a bid response, or the ad server's answer for an ad unit, into an [Ad]. Every result
 * reaches the callback on the main thread.
 */
object AdLoader {
    /**
     * The ad server's base URL, from the system property `liftoffads.server`.
     */
    @JvmStatic
    var serverUrl: String = System.getProperty("liftoffads.server", "http://127.0.0.1:8080")

    private val mainHandler = Handler(Looper.getMainLooper())

    fun loadFromResponse(response: String, callback: (Result<Ad>) -> Unit) {
        val result = parse(response)
        // The result is posted even when the caller is already on the main thread, so the callback
        // never runs inside this call.
        mainHandler.post { callback(result) }
    }

    fun load(context: Context, adUnitId: String, request: AdRequest, callback: (Result<Ad>) -> Unit) {
        val url = Uri.parse("$serverUrl/ad").buildUpon()
            .appendQueryParameter("unit", adUnitId)
            .appendQueryParameter("width", request.width.toString())
            .appendQueryParameter("height", request.height.toString())
            .build().toString()
        thread {
            val result = try {
                parse(TrackingClient.send(URL(url)))
            } catch (e: IOException) {
                Result.failure(AdErrorFactory.create(ErrorEvent.Reason.AD_REQUEST_FAILED, "ad unit $adUnitId", e))
            }
            mainHandler.post { callback(result) }
        }
    }

    private fun parse(response: String): Result<Ad> {
        val builder = AdResponse.newBuilder()
        try {
            // Unknown JSON fields are skipped instead of rejecting the whole response.
            JsonFormat.parser().ignoringUnknownFields().merge(response, builder)
        } catch (e: InvalidProtocolBufferException) {
            return Result.failure(AdErrorFactory.create(ErrorEvent.Reason.AD_RESPONSE_PARSE_ERROR, "invalid ad response", e))
        }
        // A response needs VAST data if either its creative type or its markup type says VAST.
        val vastNeeded = builder.creativeType == CreativeType.VAST_VIDEO ||
            builder.markupType == AdResponse.MarkupType.VAST
        if (vastNeeded && !builder.hasVast()) {
            return Result.failure(AdErrorFactory.create(ErrorEvent.Reason.AD_RESPONSE_MISSING_VAST, "VAST ad without VAST data"))
        }
        return Result.success(Ad(builder.build()))
    }
}
