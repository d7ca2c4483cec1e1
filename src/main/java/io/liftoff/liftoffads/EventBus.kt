package io.liftoff.liftoffads

import android.os.Handler
import android.os.Looper
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Carries an interstitial activity's events back to its controller. The activity finds the bus by
 * its id, which is passed in the Intent; every event reaches the callback on the main thread.
 */
class EventBus(private val callback: (AdEvent) -> Unit) {
    val id: String = UUID.randomUUID().toString()

    private val handler = Handler(Looper.getMainLooper())

    init {
        buses[id] = this
    }

    fun post(event: AdEvent) {
        handler.post { callback(event) }
    }

    fun destroy() {
        buses.remove(id)
    }

    companion object {
        private val buses = ConcurrentHashMap<String, EventBus>()

        fun find(id: String): EventBus? = buses[id]
    }
}
