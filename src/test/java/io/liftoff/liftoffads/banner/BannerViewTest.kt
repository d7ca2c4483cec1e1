/*
 * Tests BannerView under Robolectric against the local TestServer, which starts as a field and
 * points AdLoader.serverUrl at itself. Each test builds banners with a recorder that appends every
 * listener callback name to calls. It loads stub JSON or an inline string, then runs the main
 * looper through waitFor or idleFor. It then checks the order of callbacks, the views the banner
 * built, and the pixel requests the server recorded. JUnit makes a new instance per test, so each
 * test gets its own server, activity and call list.
 */
package io.liftoff.liftoffads.banner

import android.app.Activity
import android.media.MediaPlayer
import android.view.View
import android.view.ViewGroup
import io.liftoff.liftoffads.TestServer
import io.liftoff.liftoffads.bridge
import io.liftoff.liftoffads.common.AdSize
import io.liftoff.liftoffads.common.CompanionWebView
import io.liftoff.liftoffads.common.VastPlayerHost
import io.liftoff.liftoffads.idleFor
import io.liftoff.liftoffads.recorder
import io.liftoff.liftoffads.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BannerViewTest {
    private val server = TestServer()
    private val calls = mutableListOf<String>()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @After
    fun tearDown() = server.close()

    /**
     * With shown false the banner is never set as the activity's content, so it has no window and
     * is never on screen.
     */
    private fun banner(unit: String, shown: Boolean = true): BannerView {
        val banner = BannerView.create(activity, unit, AdSize(320, 50), recorder(calls))
        if (shown) activity.setContentView(banner)
        return banner
    }

    private fun loadedBanner(unit: String) = banner(unit).apply {
        load(server.ad(unit))
        waitFor { "onBannerLoaded" in calls }
    }

    /**
     * The first child is the creative's container: an HTML ad puts its web view at index 0, and a
     * VAST ad puts the player at 0 and the companion at 1, as the casts below rely on.
     */
    private fun BannerView.creative() = getChildAt(0) as ViewGroup

    @Test
    fun htmlBannerShowsItsMarkupAndReportsTheImpression() {
        val banner = banner("banner-html")
        banner.load(server.ad("banner-html"))
        waitFor { "onBannerImpression" in calls }

        // Comparing the whole list also proves that no click or failure callback fired.
        assertEquals(listOf("onBannerLoaded", "onBannerImpression"), calls)
        val web = banner.creative().getChildAt(0) as CompanionWebView
        assertTrue("Banner ad" in shadowOf(web).lastLoadDataWithBaseURL.data)
        // await allows 100 ms more after the first match, so a count of 1 means the pixel was sent
        // once, not repeated.
        assertEquals(1, server.await("GET /pixel/banner-html/impression"))
    }

    @Test
    fun bannerByAdUnitAsksTheServerWithItsSize() {
        // With no response given, the banner asks the server itself, and the query must carry the
        // 320x50 AdSize. If that request never arrives, await fails after 5 s.
        banner("banner-html").load(null)
        waitFor { "onBannerLoaded" in calls }
        server.await("GET /ad?unit=banner-html&width=320&height=50")

        // This unit has no stub, so the server would answer 404, and the load must end in
        // onBannerFailed.
        banner("unknown-unit").load("")
        waitFor { "onBannerFailed" in calls }
    }

    @Test
    fun vastBannerTracksPlaybackOnceAndShowsTheCompanion() {
        val banner = loadedBanner("banner-vast")
        val player = banner.creative().getChildAt(0) as VastPlayerHost
        val companion = banner.creative().getChildAt(1) as CompanionWebView
        val video = shadowOf(player)
        assertTrue(video.videoURIString.endsWith("/video.mp4"))

        // Simulates the player becoming ready. With a 1000 ms duration, the positions cross 25% at
        // 300, 50% at 600 and 75% at 800. The extra positions 100, 200 and 900 check that no
        // quartile fires twice. Each 250 ms idle gives the playback poll time to run.
        video.onPreparedListener.onPrepared(null)
        video.setDuration(1000)
        for (position in listOf(100, 200, 300, 600, 800, 900)) {
            player.seekTo(position)
            idleFor(250)
        }
        assertEquals(View.INVISIBLE, companion.visibility)
        video.onCompletionListener.onCompletion(null)

        assertEquals(View.VISIBLE, companion.visibility)
        for (event in listOf("impression", "vast-impression", "creativeView", "start", "firstQuartile", "midpoint",
                "thirdQuartile", "complete", "companionView")) {
            // The trailing space ends the match at the path, before the recorded body, so one
            // event's pattern cannot match a longer path that begins with it.
            assertEquals(event, 1, server.await("/pixel/banner-vast/$event "))
        }
        // The viewability poll and the ready video each report the impression; it counts once.
        assertEquals(1, calls.count { it == "onBannerImpression" })

        // A click on the STATIC companion opens its URL and sends its click pixel.
        bridge(companion).companionClick()
        waitFor { "onBannerClicked" in calls }
        // The companion's URL comes from the stub, with {{server}} replaced by the server's
        // address.
        assertEquals("${server.url}/store", shadowOf(activity).nextStartedActivity.dataString)
        server.await("/pixel/banner-vast/companionClick")
    }

    @Test
    fun creativeClicksOpenOnlyTheAdsValidHosts() {
        val web = loadedBanner("banner-html").creative().getChildAt(0) as CompanionWebView
        // A URL on the ad's own server host opens in a new activity and counts as a click.
        bridge(web).open("${server.url}/landing")
        waitFor { "onBannerClicked" in calls }
        assertEquals("${server.url}/landing", shadowOf(activity).nextStartedActivity.dataString)

        // A URL on another host still reports onBannerClicked, but no activity starts.
        bridge(web).open("http://elsewhere.invalid/landing")
        waitFor { calls.count { it == "onBannerClicked" } == 2 }
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun failureRules() {
        // A malformed response fails the load, and a second load() is ignored.
        val malformed = banner("banner-html", shown = false)
        // Malformed JSON fails the load at once. idleFor(500) gives the second, ignored load time
        // to call back if it were processed, so the exact list proves it was dropped.
        malformed.load("{not json")
        waitFor { calls.isNotEmpty() }
        malformed.load(server.ad("banner-html"))
        idleFor(500)
        assertEquals(listOf("onBannerFailed"), calls)

        calls.clear()
        // An unknown creative type still parses and loads, but then fails to display, so exactly
        // two callbacks arrive in that order.
        banner("banner-html", shown = false).load("""{"creativeType": "UNKNOWN_CREATIVE_TYPE"}""")
        waitFor { calls.size == 2 }
        assertEquals(listOf("onBannerLoaded", "onBannerDisplayFailed"), calls)

        // An ad that is never seen expires; destroy() stops that timer.
        calls.clear()
        val expiring = """{"creativeType": "HTML", "expirationSeconds": 2}"""
        // Both banners expire after 2 s. The second is destroyed after 10 ms. At 1910 ms neither
        // has expired; by 2110 ms only the first reports onBannerDisplayFailed, which shows that
        // destroy() cancelled the second one's timer.
        banner("banner-html", shown = false).load(expiring)
        banner("banner-html", shown = false).apply { load(expiring) }.also { idleFor(10) }.destroy()
        idleFor(1900)
        assertEquals(listOf("onBannerLoaded", "onBannerLoaded"), calls)
        idleFor(200)
        assertEquals(listOf("onBannerLoaded", "onBannerLoaded", "onBannerDisplayFailed"), calls)

        calls.clear()
        val vast = banner("banner-vast", shown = false)
        vast.load(server.ad("banner-vast"))
        waitFor { calls.isNotEmpty() }
        // A player error on a loaded but unshown VAST banner must turn into a display failure.
        shadowOf(vast.creative().getChildAt(0) as VastPlayerHost).onErrorListener.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
        waitFor { "onBannerDisplayFailed" in calls }
    }
}
