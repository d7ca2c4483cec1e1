package io.liftoff.liftoffads.common

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * Calls [onFinish] on the main looper once [millis] have passed while running. pause() keeps the
 * time left and resume() goes on from it; resume() also starts a timer that was never started.
 * With autoRestart the timer runs again after each call until it is cancelled.
 */
class CountdownTimer(
    private val millis: Long,
    private val autoRestart: Boolean,
    private val onFinish: () -> Unit
) {
    private val handler = Handler(Looper.getMainLooper())
    private var remainingMillis = millis
    private var runningSince = -1L
    private var done = false

    private val tick = Runnable {
        // Rescheduled before the call, so that the callback can cancel the timer.
        if (autoRestart) {
            remainingMillis = millis
            schedule()
        } else {
            runningSince = -1L
            done = true
        }
        onFinish()
    }

    fun start() {
        handler.removeCallbacks(tick)
        remainingMillis = millis
        done = false
        schedule()
    }

    fun cancel() {
        handler.removeCallbacks(tick)
        runningSince = -1L
        done = true
    }

    fun pause() {
        if (runningSince < 0) return
        handler.removeCallbacks(tick)
        remainingMillis -= SystemClock.uptimeMillis() - runningSince
        runningSince = -1L
    }

    fun resume() {
        if (done || runningSince >= 0) return
        schedule()
    }

    private fun schedule() {
        runningSince = SystemClock.uptimeMillis()
        handler.postDelayed(tick, maxOf(0L, remainingMillis))
    }
}
