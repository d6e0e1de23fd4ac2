package website

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.google.accompanist.web.WebContent
import com.google.accompanist.web.WebViewState
import de.telbevex.android.app2.R

/** The Website tab's page: the station's web site first, then each address another tab shows here. */
class WebsiteViewModel(application: Application) : AndroidViewModel(application) {
    val currentUrl = WebViewState(WebContent.Url(application.getString(R.string.url_website)))

    fun showUrl(url: String) {
        currentUrl.content = WebContent.Url(url)
    }
}
