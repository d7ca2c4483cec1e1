package io.liftoff.liftoffads.common

import android.os.SystemClock

enum class AdEventType { REQUEST, RESPONSE, SHOW, DISPLAY, CLICK }

/**
 * Times one ad's events from its request and reports each as a metric.
 */
class AdEventTracker(private val context: AdRequestContext) {
    private var requestTime = SystemClock.elapsedRealtime()

    data class Metric(val type: AdEventType, val millisSinceRequest: Long)

    /**
     * Called right before REQUEST is tracked, so each load's times start from its own request.
     */
    fun reset() {
        requestTime = SystemClock.elapsedRealtime()
    }

    fun track(type: AdEventType) {
        context.reportMetric(Metric(type, SystemClock.elapsedRealtime() - requestTime))
    }
}
