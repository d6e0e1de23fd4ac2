package webclient

import android.webkit.WebChromeClient

/**
 * The WebChromeClient of the app's web views (ad banners, website, data policy): the platform's
 * default handling of the page's dialogs and console.
 */
open class AppWebChromeClient : WebChromeClient()
