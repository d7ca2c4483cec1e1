/*
 * Hosts an HTML creative in a WebView with JavaScript on, and passes what the page does to its
 * AdEventListener. Page calls arrive through the Bridge, and link navigation arrives through the
 * WebViewClient. A main-frame load error becomes a failure. The first finished page load fires
 * onLoaded. URLs from the page are parsed before use; an invalid one is reported as an ad error
 * with the INVALID_CLICK_URL reason and is not opened.
 */
package io.liftoff.liftoffads.common

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import io.liftoff.liftoffads.AdErrorEvent
import io.liftoff.liftoffads.AdErrorFactory
import io.liftoff.liftoffads.AdFailEvent
import io.liftoff.mediation.ErrorEvent
import java.net.URL

/**
 * Shows an HTML creative. The page talks to the ad through the `AdBridge` JavaScript object:
 * `open(url)`, `openStoreUrl(url)`, `close()`, `setOrientationProperties(allow, force)` and
 * `companionClick()`. Links the page follows open in the browser.
 */
@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
class CompanionWebView(context: Context, private val listener: AdEventListener) : WebView(context) {

    /**
     * Called once, when the first page has loaded.
     */
    var onLoaded: (() -> Unit)? = null

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * UrlParser only emits AdErrorEvent, so this cast holds. The error goes to the listener as a
     * report and does not stop the ad.
     */
    private val urlParser = UrlParser { listener.onAdError((it as AdErrorEvent).error) }

    init {
        id = generateViewId()
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        settings.javaScriptEnabled = true
        // The interface is registered before any page is loaded, so the creative's first script
        // can already call AdBridge.
        addJavascriptInterface(Bridge(), "AdBridge")
        webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                parse(request.url.toString())?.let { listener.onOpenBrowser(it) }
                // Returning true keeps every navigation out of this view, so the shown page never
                // changes, even when the URL is invalid and nothing is opened.
                return true
            }

            override fun onPageFinished(view: WebView, url: String?) {
                // onLoaded is cleared before it runs. Later page loads, including one started by
                // the callback itself, never fire it a second time.
                val loaded = onLoaded
                onLoaded = null
                loaded?.invoke()
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Subresource errors, such as a missing image, are ignored. Only a failed main
                // page fails the ad.
                if (request.isForMainFrame) {
                    listener.onAdFailed(AdFailEvent(AdErrorFactory.create(ErrorEvent.Reason.WEBVIEW_LOAD_FAILED, error.description.toString())))
                }
            }
        }
    }

    fun loadHtml(html: String) {
        loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    }

    /**
     * Tells the page through a `viewableChange` event whose detail is the new state.
     */
    fun setMRAIDViewable(viewable: Boolean) {
        evaluateJavascript("window.dispatchEvent(new CustomEvent('viewableChange', {detail: $viewable}))", null)
    }

    private fun parse(url: String): URL? = urlParser.parseUrl(url, ErrorEvent.Reason.INVALID_CLICK_URL)

    /**
     * The page calls these on a background thread; each is handed to the main thread.
     */
    internal inner class Bridge {
        @JavascriptInterface
        fun open(url: String) = mainHandler.post { parse(url)?.let { listener.onOpenBrowser(it) } }

        @JavascriptInterface
        fun openStoreUrl(url: String) = mainHandler.post { parse(url)?.let { listener.onOpenStoreUrl(it) } }

        @JavascriptInterface
        fun close() = mainHandler.post { listener.onCloseRequested() }

        @JavascriptInterface
        fun setOrientationProperties(allowOrientationChange: Boolean, forceOrientation: String) = mainHandler.post {
            // The match ignores case, so 'portrait' gives PORTRAIT. Any other value gives null
            // rather than an error.
            val orientation = Orientation.values().find { it.name.equals(forceOrientation, ignoreCase = true) }
            listener.onSetOrientationProperties(allowOrientationChange, orientation)
        }

        @JavascriptInterface
        fun companionClick() = mainHandler.post { listener.onCompanionClick() }
    }
}
