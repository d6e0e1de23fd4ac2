/*
 * Hosts the AdBanner composable in a bare activity and checks that the WebView it creates, found
 * by the R.id.ads view id, loaded the URL built from the app's string resources.
 */
package app.ui

import android.os.Looper
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import de.telbevex.android.app2.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdBannerTest {
    @Test
    fun loadsTheAdPageNamedInResources() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { AdBanner() }
        shadowOf(Looper.getMainLooper()).idle()
        val banner = activity.findViewById<WebView>(R.id.ads)
        // The ams_ads string is a format filled with the ams_app_ads_url string, then lowercased
        // before it is compared with the URL the shadow WebView last loaded.
        val expected = activity.getString(R.string.ams_ads, activity.getString(R.string.ams_app_ads_url)).lowercase()
        assertEquals(expected, shadowOf(banner).lastLoadedUrl)
    }
}
