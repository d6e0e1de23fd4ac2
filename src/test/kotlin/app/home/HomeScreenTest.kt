/*
 * Shows HomeScreen in a Robolectric activity and checks the home page load, the greeting, link
 * routing and the offline overlay. Every callback passed to the screen appends a label to calls,
 * so each test checks which callbacks ran, in what order and how often. The name and online fields
 * are Compose state read inside setContent, so assigning them later recomposes the screen. page()
 * walks the activity's view tree and keeps the web view whose client is a HomeWebViewClient, which
 * skips the ad banner; it works only after showHome has composed the screen.
 */
package app.home

import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasClickAction
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import de.telbevex.android.app2.R
import de.telbevex.android.app2.view.settings.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The web views that [root] holds (a page's, and the ad banner's). */
fun webViews(root: View): List<WebView> = when (root) {
    is WebView -> listOf(root)
    is ViewGroup -> (0 until root.childCount).flatMap { webViews(root.getChildAt(it)) }
    else -> emptyList()
}

/** A tap on a link to [url], as the WebView hands it to its client. */
fun linkTo(url: String) = object : WebResourceRequest {
    // The client routes on this URL; the other members describe a main-frame GET started by a user
    // gesture and not a redirect.
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * Built and set up as a field, so each test gets its own resumed activity, because JUnit
     * creates a new instance of the class for every test.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val calls = mutableListOf<String>()
    /**
     * Backed by mutableStateOf, so a change recomposes HomeScreen without calling showHome again.
     */
    private var name by mutableStateOf("")
    private var online by mutableStateOf(true)

    private fun showHome() {
        activity.setContent {
            HomeScreen(name, online, { calls += "loaded" }, { calls += "listen" }, { calls += "local" },
                { calls += "world" }, { calls += "mail" }, { calls += "website $it" })
        }
        // Lets the first composition create the web views before page() searches for them.
        compose.waitForIdle()
    }

    /**
     * first throws NoSuchElementException if no web view in the tree has a HomeWebViewClient.
     */
    private fun page(): WebView =
        webViews(activity.window.decorView).first { shadowOf(it).webViewClient is HomeWebViewClient }

    @Test
    fun loadsTheHomePageUnderTheGreetingAndOpensTheSettings() {
        showHome()
        val web = page()
        // The screen loads url_homepage by itself, before any tap.
        assertEquals(context.getString(R.string.url_homepage), shadowOf(web).lastLoadedUrl)
        // The test calls the client's onPageFinished itself to end the load; the screen then
        // reports "loaded" once.
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        compose.waitForIdle()
        assertEquals(listOf("loaded"), calls)

        compose.onNodeWithText("Hallo!").assertExists()
        name = "Anna"
        compose.onNodeWithText("Hallo Anna!").assertExists()
        // A name made only of spaces gives the greeting without a name, the same as an empty one.
        name = "  "
        compose.onNodeWithText("Hallo!").assertExists()

        // The settings button is found as the last clickable node, so adding a clickable after it
        // changes which node this taps.
        compose.onAllNodes(hasClickAction()).onLast().performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(context).nextStartedActivity.component?.className)
    }

    @Test
    fun routesLinksByHostAndScheme() {
        showHome()
        val web = page()
        val client = shadowOf(web).webViewClient
        fun tap(url: String) = client.shouldOverrideUrlLoading(web, linkTo(url))

        // A link to the home page's own address loads in place (false); other http and https
        // hosts, a local address included, are handed to the website callback (true).
        assertFalse(tap(context.getString(R.string.url_homepage)))
        assertTrue(tap("http://127.0.0.1:18080/web/index.html"))
        assertTrue(tap("https://example.com/news"))
        assertTrue(tap("radio://listennow"))
        assertTrue(tap("radio://localnews"))
        assertTrue(tap("radio://worldnews"))
        assertTrue(tap("app://mail"))
        assertFalse(tap("radio://unknown"))
        // Only the taps that returned true recorded a call, in the order they were made.
        assertEquals(listOf("website http://127.0.0.1:18080/web/index.html", "website https://example.com/news",
            "listen", "local", "world", "mail"), calls)
    }

    @Test
    fun offlineOverlayReloadsByHandAndWhenTheConnectionReturns() {
        // Set before showHome, so the first composition already shows the offline overlay.
        online = false
        showHome()
        val web = page()
        val offline = context.getString(R.string.please_check_network_connection)
        compose.onNodeWithText(offline).assertExists()
        // Reloads are counted against this baseline rather than against zero.
        val before = shadowOf(web).reloadInvocations

        compose.onNodeWithText(context.getString(R.string.old_refresh)).performClick()
        // The test clock is moved 2000 ms and the main looper drained, so the reload that follows
        // the tap has run before it is counted.
        compose.mainClock.advanceTimeBy(2000)
        compose.waitForIdle()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(before + 1, shadowOf(web).reloadInvocations)

        online = true // the page is drawn again without the overlay, and reloaded
        compose.waitForIdle()
        shadowOf(Looper.getMainLooper()).idle()
        // The page may be a new WebView once the overlay is gone, so the reloads of the old view
        // and of the current one are added up: one by hand plus one on reconnect.
        assertEquals(before + 2, shadowOf(web).reloadInvocations + shadowOf(page()).reloadInvocations)
        assertEquals(0, compose.onAllNodesWithText(offline).fetchSemanticsNodes().size)
    }
}
