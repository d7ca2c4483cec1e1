/*
 * Fires the VAST tracking URLs for creative and companion events, at most once per event type.
 * Invalid URLs are reported to the host as errors and skipped.
 */
package io.liftoff.liftoffads.common

import io.liftoff.liftoffads.AdError
import io.liftoff.liftoffads.AdErrorEvent
import io.liftoff.liftoffads.tracking.TrackingClient
import io.liftoff.mediation.ErrorEvent
import io.liftoff.proto.model.Vast

interface VastTrackingHost {
    fun onError(error: AdError)
}

/**
 * Sends the VAST creative's and companion's tracking URLs for an event, each event only once.
 */
class VastTracking(private val vast: Vast, private val host: VastTrackingHost) {
    /**
     * Holds both enum types in one set. An event is marked as tracked even when it has no URLs,
     * and later calls for it return at once.
     */
    private val tracked = mutableSetOf<Enum<*>>()
    private val urlParser = UrlParser { host.onError((it as AdErrorEvent).error) }

    fun track(type: Vast.Creative.TrackingEvent.EventType) {
        send(type, vast.creative.trackingEventsList.filter { it.eventType == type }.map { it.url })
    }

    fun track(type: Vast.Companion.TrackingEvent.EventType) {
        send(type, vast.companion.trackingEventsList.filter { it.eventType == type }.map { it.url })
    }

    private fun send(type: Enum<*>, urls: List<String>) {
        if (!tracked.add(type)) return
        for (s in urls) {
            urlParser.parseUrl(s, ErrorEvent.Reason.VAST_INVALID_TRACKING_URL)?.let { TrackingClient.instance().track(it) }
        }
    }
}
