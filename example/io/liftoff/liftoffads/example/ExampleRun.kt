package io.liftoff.liftoffads.example

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import io.liftoff.liftoffads.common.CompanionWebView
import io.liftoff.liftoffads.common.VastPlayerHost
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Plays the phone for ExampleActivity under Robolectric: lets time pass, starts the interstitial
 * activity that showAd() asked for, loads its creative, and closes it as its viewer would.
 * Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    private fun passTime(millis: Long) = repeat((millis / 10).toInt()) {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    }

    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    @Test
    fun run() {
        val app = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        passTime(2000)
        val intent = shadowOf(app).nextStartedActivity ?: return
        @Suppress("UNCHECKED_CAST")
        val ad = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        val screen = views(ad.window.decorView)

        // The phone's part: the page loads, the video plays to its end.
        screen.filterIsInstance<CompanionWebView>().forEach { shadowOf(it).webViewClient.onPageFinished(it, null) }
        screen.filterIsInstance<VastPlayerHost>().forEach {
            shadowOf(it).onPreparedListener.onPrepared(null)
            passTime(1000)
            shadowOf(it).onCompletionListener.onCompletion(null)
        }
        passTime(1000)

        // The viewer closes the ad: its close button, or the creative's own close.
        screen.filterIsInstance<Button>().firstOrNull()?.performClick()
            ?: screen.filterIsInstance<CompanionWebView>().first().Bridge().close()
        passTime(1000)
    }
}
