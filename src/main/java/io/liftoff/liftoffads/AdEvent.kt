package io.liftoff.liftoffads

import io.liftoff.liftoffads.common.AdEventTracker
import java.net.URL

/**
 * A message from a creative to the ad that shows it. The subclasses carry what their type needs.
 */
open class AdEvent(val type: BusMessageType) {
    enum class BusMessageType { IMPRESSION, CLICK, DISMISS, FAIL, ERROR, METRIC, TRACK, REWARD }

    /**
     * Where a click's URL is opened.
     */
    enum class BusMessageTarget { BROWSER, PLAY_STORE }
}

class AdClickEvent(val url: URL, val target: AdEvent.BusMessageTarget) : AdEvent(BusMessageType.CLICK)

/**
 * The ad can't be shown and is closed.
 */
class AdFailEvent(val error: AdError) : AdEvent(BusMessageType.FAIL)

/**
 * Only reported; the ad goes on.
 */
class AdErrorEvent(val error: AdError) : AdEvent(BusMessageType.ERROR)

/**
 * A tracking pixel to send.
 */
class AdTrackEvent(val url: URL) : AdEvent(BusMessageType.TRACK)

class AdMetricEvent(val metric: AdEventTracker.Metric) : AdEvent(BusMessageType.METRIC)
