package io.liftoff.liftoffads

import android.util.Log

object AdLog {
    /**
     * In debug mode failures are also shown to the user as toasts.
     */
    @JvmStatic
    var debugMode = false

    fun log(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun isDebugMode(): Boolean = debugMode
}
