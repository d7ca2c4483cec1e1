package io.liftoff.liftoffads.common

import io.liftoff.liftoffads.AdErrorEvent
import io.liftoff.liftoffads.AdErrorFactory
import io.liftoff.liftoffads.AdEvent
import io.liftoff.mediation.ErrorEvent
import java.net.MalformedURLException
import java.net.URL

/**
 * Parses the ad's URLs; an invalid one is reported through [onEvent] as an error with the given
 * reason.
 */
class UrlParser(private val onEvent: (AdEvent) -> Unit) {
    fun parseUrl(url: String, reason: ErrorEvent.Reason): URL? =
        try {
            URL(url)
        } catch (e: MalformedURLException) {
            onEvent(AdErrorEvent(AdErrorFactory.create(reason, "invalid URL '$url'", e)))
            null
        }
}
