/*
 * Decides how the WebView handles each navigation. The configured start URL loads in place. Http
 * and https links go to the website-tab callback. Other links are matched by host to one of four
 * app callbacks. Anything else falls back to the default handling. The page-finished and error
 * overrides only delegate to the superclass.
 */
package app.home

import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.google.accompanist.web.AccompanistWebViewClient

class HomeWebViewClient(
    private val urlToLoad: String,
    private val onListenNowClick: () -> Unit,
    private val onLocalNewsClick: () -> Unit,
    private val onWorldNewsClick: () -> Unit,
    private val onMailSendClick: () -> Unit,
    private val openUrlOnWebsiteTab: (Uri) -> Unit,
) : AccompanistWebViewClient() {

    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest?,
        error: WebResourceError?,
    ) {
        super.onReceivedError(view, request, error)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        if (request == null) return false

        // This is an exact string match, so a variant of the start URL with a different query or
        // trailing slash fails here and goes on to the scheme check.
        if (request.url.toString() == urlToLoad) {
            return false
        }

        // Open http(s) URLs in the website tab
        if (request.url.scheme == "http" || request.url.scheme == "https") {
            openUrlOnWebsiteTab(request.url)
            return true
        }

        when(request.url.host) {
            "listennow" -> onListenNowClick.invoke()
            "localnews" -> onLocalNewsClick.invoke()
            "worldnews" -> onWorldNewsClick.invoke()
            "mail" -> onMailSendClick.invoke()
            else -> return super.shouldOverrideUrlLoading(view, request)
        }
        // Returning true stops the WebView from navigating after a callback has run.
        return true
    }
}
