package website

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.google.accompanist.web.AccompanistWebViewClient

/**
 * The Website tab's links: a play link (one that carries scheme=radio) starts the player and still
 * loads; a link to the page's own site loads in place; any other goes to [onExternalLink].
 */
class PlayLinkWebViewClient(
    private val onPlayLinkOpen: () -> Unit,
    private val onExternalLink: (Uri) -> Unit,
) : AccompanistWebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val uri = request?.url ?: return false
        if (uri.toString().contains("scheme=radio")) {
            onPlayLinkOpen()
            return false
        }
        val web = uri.scheme == "http" || uri.scheme == "https"
        if (web && uri.host == view?.url?.let { Uri.parse(it).host }) return false
        onExternalLink(uri)
        return true
    }
}
