/*
 * Tests AdLoader's parsing of ad responses into a Result of Ad, failing with an AdError whose
 * reason names the problem. Also tests AdRequestContext and AdEventTracker, which post errors and
 * metrics to the TestServer until the context is destroyed.
 */
package io.liftoff.liftoffads.common

import android.app.Activity
import android.os.Parcel
import io.liftoff.liftoffads.Ad
import io.liftoff.liftoffads.AdError
import io.liftoff.liftoffads.AdErrorFactory
import io.liftoff.liftoffads.TestServer
import io.liftoff.liftoffads.waitFor
import io.liftoff.mediation.ErrorEvent.Reason
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdLoaderTest {
    private val server = TestServer()

    @After
    fun tearDown() = server.close()

    private fun load(response: String): Result<Ad> {
        var result: Result<Ad>? = null
        // The callback may arrive later on the main looper, so waitFor runs the looper until
        // result is set.
        AdLoader.loadFromResponse(response) { result = it }
        waitFor { result != null }
        return result!!
    }

    @Test
    fun responsesParseOrFailWithTheirReason() {
        val ad = load(server.ad("interstitial-rewarded")!!).getOrThrow()
        assertEquals(10, ad.tracking?.rewardDelaySeconds)

        // The ad survives the trip through a Parcel that an Intent makes.
        val parcel = Parcel.obtain()
        ad.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        assertEquals(ad.adResponse, Ad.CREATOR.createFromParcel(parcel).adResponse)

        // Invalid JSON and a VAST_VIDEO response with no VAST each fail with their own reason, not
        // a generic error.
        assertEquals(Reason.AD_RESPONSE_PARSE_ERROR, (load("{not json").exceptionOrNull() as AdError).reason)
        val vastWithoutVast = load("""{"creativeType": "VAST_VIDEO"}""").exceptionOrNull() as AdError
        assertEquals(Reason.AD_RESPONSE_MISSING_VAST, vastWithoutVast.reason)
    }

    @Test
    fun errorsAndMetricsReachTheServerUntilDestroyed() {
        val context = AdRequestContext(Robolectric.buildActivity(Activity::class.java).get(), "unit-1")
        context.updateAdResponse(load(server.ad("banner-html")!!).getOrThrow().adResponse)
        context.reportError(AdErrorFactory.create(Reason.AD_EXPIRED, "too late"))
        server.await("POST /error")
        val error = server.requests.first { "POST /error" in it }
        // The error report must carry the reason, the message and the context's unit, plus
        // banner-html-1, which comes with the response given to updateAdResponse.
        for (part in listOf("AD_EXPIRED", "too late", "unit-1", "banner-html-1")) assertTrue(part, part in error)

        val tracker = AdEventTracker(context)
        tracker.reset()
        tracker.track(AdEventType.DISPLAY)
        server.await("\"event\":\"DISPLAY\"")

        // Sleeping in real time rather than looper time lets a request sent from a background
        // thread reach the server. A count of zero shows that destroy() stops reporting.
        context.destroy()
        context.reportError(AdErrorFactory.create(Reason.AD_EXPIRED, "after destroy"))
        Thread.sleep(300)
        assertEquals(0, server.requests.count { "after destroy" in it })
    }
}
