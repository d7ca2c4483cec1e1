package io.liftoff.liftoffads.tracking

import io.liftoff.liftoffads.AdLog
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * Sends tracking pixels and reports on background threads; a failure is only logged.
 */
class TrackingClient private constructor() {

    fun track(url: URL) = sendInBackground(url, null)

    /**
     * Posts a JSON report.
     */
    fun post(url: URL, json: String) = sendInBackground(url, json)

    private fun sendInBackground(url: URL, body: String?) {
        thread {
            try {
                send(url, body)
            } catch (e: IOException) {
                AdLog.log(TAG, "Request to $url failed: $e")
            }
        }
    }

    companion object {
        private const val TAG = "TrackingClient"
        private val INSTANCE = TrackingClient()

        fun instance(): TrackingClient = INSTANCE

        /**
         * A GET, or a POST of [body] as JSON. Returns the answer's text; an HTTP error status
         * throws an IOException.
         */
        fun send(url: URL, body: String? = null): String {
            val connection = url.openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = 10_000
                connection.readTimeout = 10_000
                if (body != null) {
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { it.write(body.toByteArray()) }
                }
                val status = connection.responseCode
                if (status !in 200..299) throw IOException("HTTP $status from $url")
                return connection.inputStream.bufferedReader().use { it.readText() }
            } finally {
                connection.disconnect()
            }
        }
    }
}
