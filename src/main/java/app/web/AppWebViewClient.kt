package app.web

import com.google.accompanist.web.AccompanistWebViewClient

/** The client of the settings' web pages: a page's links load in place. */
class AppWebViewClient : AccompanistWebViewClient()
