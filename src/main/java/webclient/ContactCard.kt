package webclient

import android.webkit.WebChromeClient

/** The ad banner's WebChromeClient (the platform's default handling of the page's dialogs and console). */
open class ContactCard : WebChromeClient()
