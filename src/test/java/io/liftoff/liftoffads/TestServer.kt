package io.liftoff.liftoffads

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import io.liftoff.liftoffads.common.AdLoader
import io.liftoff.liftoffads.common.CompanionWebView
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The tests' local ad server: answers `/ad?unit=U` with stubs/ads/U.json, or 404, and records
 * every request as "METHOD path body".
 */
class TestServer : AutoCloseable {
    val requests = CopyOnWriteArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val uri = exchange.requestURI
            requests += "${exchange.requestMethod} $uri ${exchange.requestBody.readBytes().decodeToString()}"
            val unit = Regex("unit=([\\w-]+)").find(uri.rawQuery.orEmpty())?.groupValues?.get(1)
            val answer = if (uri.path == "/ad") unit?.let { ad(it) }?.toByteArray() else ByteArray(0)
            exchange.sendResponseHeaders(if (answer == null) 404 else 200, answer?.size?.toLong() ?: -1)
            exchange.responseBody.use { if (answer != null) it.write(answer) }
        }
        server.start()
        AdLoader.serverUrl = url
    }

    fun ad(unit: String): String? = File("stubs/ads/$unit.json").takeIf { it.isFile }?.readText()?.replace("{{server}}", url)

    /** Waits for a request that contains [part], and returns how many such requests arrived. */
    fun await(part: String): Int {
        waitFor { requests.any { part in it } }
        Thread.sleep(100)
        return requests.count { part in it }
    }

    override fun close() = server.stop(0)
}

/** Lets main looper time pass. */
fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Runs the main looper, 10 ms at a time, until [done]; fails after 5 s. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
        idleFor(10)
    }
}

/** A listener of [T] that notes the name of each callback in [calls]. */
inline fun <reified T> recorder(calls: MutableList<String>): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
        calls += method.name
        null
    } as T

internal fun bridge(view: CompanionWebView) = shadowOf(view).getJavascriptInterface("AdBridge") as CompanionWebView.Bridge
