package io.liftoff.liftoffads

/**
 * Receives the events of one shown ad.
 */
fun interface AdEventListener {
    fun onAdEvent(event: AdEvent)
}
