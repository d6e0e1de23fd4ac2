package webclient

import android.webkit.WebViewClient

/**
 * The ad banner's client: with a client set, the ad page's own loads and redirects stay inside the
 * banner (AdManager drops it after the first tap, so a tapped link leaves the app).
 */
class AdWebViewClient : WebViewClient()
