package io.liftoff.liftoffads

import io.liftoff.mediation.ErrorEvent

/**
 * What went wrong with an ad, with the reason that is reported to the ad server.
 */
class AdError internal constructor(val reason: ErrorEvent.Reason, message: String, cause: Throwable?) :
    Exception(message, cause)

object AdErrorFactory {
    fun create(reason: ErrorEvent.Reason, message: String, cause: Throwable? = null): AdError =
        AdError(reason, "$reason: $message", cause)
}
