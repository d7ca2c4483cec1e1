/*
 * Tests InterstitialController and the activities it starts under Robolectric, against the local
 * TestServer. The show helper loads a stub and calls showAd(). Because Robolectric records rather
 * than launches the started Intent, the helper builds the activity class that the Intent names.
 * Tests then drive the creative through its CompanionWebView bridge, the shadowed video player or
 * the dialogs, and move the main looper with idleFor. They check the recorded callbacks, the
 * activity state and the pixels the server received.
 */
package io.liftoff.liftoffads.interstitials

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import io.liftoff.liftoffads.TestServer
import io.liftoff.liftoffads.bridge
import io.liftoff.liftoffads.common.CompanionWebView
import io.liftoff.liftoffads.common.VastPlayerHost
import io.liftoff.liftoffads.idleFor
import io.liftoff.liftoffads.recorder
import io.liftoff.liftoffads.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class InterstitialControllerTest {
    private val server = TestServer()
    private val calls = mutableListOf<String>()
    private val app = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Shared by every test. show() loads other units' JSON into this same controller, so the
     * activity type follows the response, not this unit name.
     */
    private val controller = InterstitialController(app, "interstitial-html", recorder(calls))

    @After
    fun tearDown() = server.close()

    /** Loads the unit's ad, shows it, and starts the activity from the Intent that showAd() started. */
    private fun show(unit: String): ActivityController<InterstitialActivity> {
        controller.load(server.ad(unit))
        waitFor { "onInterstitialLoaded" in calls }
        controller.showAd()
        // Robolectric does not launch the started activity, so the test builds it from the
        // Intent's component class, which differs by creative type.
        val intent = shadowOf(app).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<InterstitialActivity>
        return Robolectric.buildActivity(type, intent).setup()
    }

    /**
     * The first child of the content frame is the creative's root view.
     */
    private fun Activity.content() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)

    /** Shows an HTML ad and loads its page, which makes the impression. */
    private fun showLoaded(unit: String): Pair<ActivityController<InterstitialActivity>, CompanionWebView> {
        val screen = show(unit)
        val web = screen.get().content() as CompanionWebView
        // Simulates the creative's page finishing loading; the impression depends on this step.
        shadowOf(web).webViewClient.onPageFinished(web, null)
        waitFor { "onInterstitialImpression" in calls }
        return screen to web
    }

    @Test
    fun htmlInterstitialShowsReportsItsImpressionAndClosesOnRequest() {
        val (screen, web) = showLoaded("interstitial-html")
        val activity = screen.get()
        assertTrue(activity is HTMLInterstitialActivity)
        assertTrue("Interstitial ad" in shadowOf(web).lastLoadDataWithBaseURL.data)
        assertEquals(1, server.await("GET /pixel/interstitial-html/impression"))

        bridge(web).close()
        waitFor { "onInterstitialDismissed" in calls }
        assertTrue(activity.isFinishing)
        // The exact list also proves that no second dismissal or failure callback fired.
        assertEquals(listOf("onInterstitialLoaded", "onInterstitialShown", "onInterstitialImpression", "onInterstitialDismissed"), calls)
    }

    @Test
    fun unifiedHtmlHasItsOwnActivity() {
        val (screen, web) = showLoaded("interstitial-unified")
        assertTrue(screen.get() is UnifiedInterstitialActivity)
        assertTrue("Interstitial ad" in shadowOf(web).lastLoadDataWithBaseURL.data)
    }

    @Test
    fun vastInterstitialPlaysCountsDownShowsTheCompanionAndCloses() {
        val activity = show("interstitial-vast").get()
        val root = activity.content() as ViewGroup
        val views = (0 until root.childCount).map { root.getChildAt(it) }
        val player = views.filterIsInstance<VastPlayerHost>().single()
        val companion = views.filterIsInstance<CompanionWebView>().single()
        val video = shadowOf(player)

        // For VAST, the impression follows the player becoming ready, not a page load.
        video.onPreparedListener.onPrepared(null)
        waitFor { "onInterstitialImpression" in calls }
        video.setDuration(1000)
        for (position in listOf(100, 300, 600, 800)) {
            player.seekTo(position)
            idleFor(250)
        }
        val title = views.filterIsInstance<TextView>().first { it !is Button }
        assertEquals("14", title.text)
        val (iconLeft, iconRight) = views.filterIsInstance<ImageView>()
        // The two icons must sit to the left and right of the title, with no overlap.
        assertTrue(iconLeft.right <= title.left && title.right <= iconRight.left)
        video.onCompletionListener.onCompletion(null)
        assertEquals(View.VISIBLE, companion.visibility)
        // On completion the companion replaces the player: the player is hidden, not removed.
        assertEquals(View.INVISIBLE, player.visibility)
        for (event in listOf("vast-impression", "creativeView", "start", "firstQuartile", "midpoint", "thirdQuartile",
                "complete", "companionView")) {
            assertEquals(event, 1, server.await("/pixel/interstitial-vast/$event "))
        }

        // The close button is the only Button in the layout, and clicking it dismisses the ad and
        // finishes the activity.
        views.filterIsInstance<Button>().single().performClick()
        waitFor { "onInterstitialDismissed" in calls }
        assertTrue(activity.isFinishing)
    }

    @Test
    fun rewardIsEarnedOnceAfterItsDelayOnScreen() {
        val (screen, web) = showLoaded("interstitial-rewarded")
        // The stub's reward delay is 10 s. Time counted: 2000 before the pause, nothing while
        // paused, then 2000 after resume, making 4000. The 30 s with the dialog open do not count.
        // After Continue, 5900 more brings the total to about 9900, still short of 10000, so no
        // reward yet. The final 20 s pass the delay, and the reward must still be earned only
        // once.
        idleFor(2000)
        // Neither a paused activity nor the open dialog counts towards the 10 s delay.
        screen.pause()
        idleFor(30000)
        screen.resume()
        idleFor(2000)
        bridge(web).close()
        idleFor(10)
        idleFor(30000)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleFor(5900)
        assertFalse("onRewardEarned" in calls)
        idleFor(20000)
        assertEquals(1, calls.count { it == "onRewardEarned" })

        // Once earned, a close request closes at once.
        bridge(web).close()
        waitFor { "onInterstitialDismissed" in calls }
        assertTrue(screen.get().isFinishing)
    }

    @Test
    fun closingBeforeTheRewardAsksFirst() {
        val (screen, web) = showLoaded("interstitial-rewarded")
        bridge(web).close()
        idleFor(10)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // The positive button keeps watching; the negative one below leaves the ad and gives up
        // the reward.
        assertEquals("Continue", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text)
        assertFalse(screen.get().isFinishing)

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        waitFor { "onInterstitialDismissed" in calls }
        assertFalse("onRewardEarned" in calls)
    }

    @Test
    fun cancellingTheRewardDialogGoesOn() {
        val (_, web) = showLoaded("interstitial-rewarded")
        bridge(web).close()
        idleFor(10)
        (ShadowDialog.getLatestDialog() as AlertDialog).cancel()
        idleFor(10000)
        assertTrue("onRewardEarned" in calls)
    }

    @Test
    fun closingBeforeTheCreativeLoadsDismissesOnce() {
        // close() runs before onPageFinished, so no impression occurs. The 6000 ms idle passes the
        // 5 s impression timeout, yet only one dismissal may be reported.
        bridge(show("interstitial-html").get().content() as CompanionWebView).close()
        idleFor(6000)
        assertEquals(1, calls.count { it == "onInterstitialDismissed" })
    }

    @Test
    fun creativeClickOpensItsUrl() {
        val (_, web) = showLoaded("interstitial-html")
        bridge(web).open("${server.url}/landing")
        waitFor { "onInterstitialClicked" in calls }
        assertEquals("${server.url}/landing", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun creativeSetsTheOrientation() {
        val (screen, web) = showLoaded("interstitial-html")
        // A landscape request maps to the sensor-driven landscape orientation, not a fixed one.
        bridge(web).setOrientationProperties(true, "landscape")
        idleFor(10)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, screen.get().requestedOrientation)
    }

    @Test
    fun loadByAdUnitAsksForTheScreenSize() {
        controller.load(null)
        waitFor { "onInterstitialLoaded" in calls }
        // On Robolectric's default display, the screen measures 320 by 470 in the query the
        // controller sends.
        server.await("GET /ad?unit=interstitial-html&width=320&height=470")

        InterstitialController(app, "unknown-unit", recorder(calls)).load("")
        waitFor { "onInterstitialFailed" in calls }
    }

    @Test
    fun showBeforeReadyStartsNothing() {
        // Calling showAd() before a load starts no activity and calls no listener method; it only
        // reports the misuse to the server.
        controller.showAd()
        assertNull(shadowOf(app).nextStartedActivity)
        server.await("SHOW_INTERSTITIAL_CALLED_BEFORE_READY")
        assertEquals(emptyList<String>(), calls)
    }

    @Test
    fun noImpressionWithinFiveSecondsFailsTheDisplay() {
        // Without onPageFinished the creative never makes its impression, so after 5000 ms the
        // display fails.
        show("interstitial-html")
        idleFor(5000)
        assertTrue("onInterstitialDisplayFailed" in calls)
    }
}
