/*
 * Tests WebsiteScreen in a plain ComponentActivity with a WebsiteViewModel, using Robolectric's
 * WebView shadows to see loads, back and reload calls. show sets the content, waits for idle and
 * finds the WebView whose client is a PlayLinkWebViewClient. started takes the next intent of a
 * started activity. The first test checks the loaded addresses and the six toolbar buttons by
 * position. The second feeds links to the client's shouldOverrideUrlLoading and checks the play
 * callback, the leave dialog and the intent it starts.
 */
package website

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import app.home.linkTo
import app.home.webViews
import de.telbevex.android.app2.R
import de.telbevex.android.app2.view.studio_message.SendDalnoZaActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class WebsiteScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * JUnit creates a new test instance for each test, so each test gets its own activity and
     * model.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val model = WebsiteViewModel(activity.application)
    /**
     * Counts calls of the screen's play callback.
     */
    private var plays = 0

    private fun show(): WebView {
        activity.setContent { WebsiteScreen(0.dp, true, model.currentUrl) { plays++ } }
        compose.waitForIdle()
        // webViews searches the decor view tree. The WebView with the play-link client is the
        // site's, and first throws if there is none.
        return webViews(activity.window.decorView).first { shadowOf(it).webViewClient is PlayLinkWebViewClient }
    }

    /**
     * Robolectric removes the intent it returns here, so each call sees only activities started
     * since the previous call, and null when there are none.
     */
    private fun started(): Intent? = shadowOf(activity).nextStartedActivity

    @Test
    fun showsTheSiteAndTheAddressesOtherTabsHandOverWithABrowserToolbar() {
        val web = show()
        // With no address handed over, the screen loads R.string.url_website.
        assertEquals(activity.getString(R.string.url_website), shadowOf(web).lastLoadedUrl)
        val help = activity.getString(R.string.help_screen_url)
        // Another tab hands an address over through showUrl; after recomposition, the same WebView
        // loads it.
        model.showUrl(help)
        compose.waitForIdle()
        assertEquals(help, shadowOf(web).lastLoadedUrl)

        val buttons = compose.onAllNodes(hasClickAction()) // back, forward, reload, browser, mobile site, message
        // Buttons are picked by position, so their order in the toolbar is part of what is tested.
        val back = buttons[0]
        back.performClick()
        assertEquals(0, shadowOf(web).goBackInvocations) // no history yet
        shadowOf(web).setCanGoBack(true)
        // The shadow reports back history only once told to, and the toolbar learns of it through
        // doUpdateVisitedHistory; both must happen before back calls goBack.
        shadowOf(web).webViewClient.doUpdateVisitedHistory(web, help, false)
        compose.waitForIdle()
        back.performClick()
        compose.waitForIdle()
        assertEquals(1, shadowOf(web).goBackInvocations)

        // Compared with the count before the click, so only the button's own reload is counted.
        val reloads = shadowOf(web).reloadInvocations
        buttons[2].performClick()
        compose.waitForIdle()
        assertEquals(reloads + 1, shadowOf(web).reloadInvocations)

        buttons[3].performClick()
        // The browser button hands the current address, here the help page, to another activity.
        assertEquals(help, started()?.dataString)
        buttons[4].performClick()
        assertEquals("https://" + activity.getString(R.string.mobile_site), started()?.dataString)
        buttons[5].performClick()
        assertEquals(SendDalnoZaActivity::class.java.name, started()?.component?.className)
    }

    @Test
    fun playLinksStartThePlayerAndLinksOffTheSiteAskBeforeLeaving() {
        val web = show()
        val client = shadowOf(web).webViewClient
        // Hands a link to the client as the WebView would. By the WebViewClient contract, true
        // means the app takes the link and the WebView does not load it.
        fun tap(url: String) = client.shouldOverrideUrlLoading(web, linkTo(url))

        // A site link with scheme=radio still loads, and it calls the play callback once.
        assertFalse(tap("http://127.0.0.1:18080/web/index.html?scheme=radio"))
        assertEquals(1, plays)
        // Other pages of the site load in the WebView, and no activity is started.
        assertFalse(tap("http://127.0.0.1:18080/web/help.html"))
        assertNull(started())

        // A link off the site is held back behind a dialog; its negative button starts nothing.
        assertTrue(tap("https://example.com/"))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertNull(started())
        assertTrue(tap("whatsapp://send?phone=0123456789"))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The start after the positive button runs on the main looper, so the looper is idled
        // before the intent is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("whatsapp://send?phone=0123456789", started()?.dataString)
    }
}
