/*
 * Exercises SettingsActivity through its Compose rows. tap scrolls the scrollable list to a row
 * found by its string resource text and clicks it, back goes through the back dispatcher, and both
 * wait for compose to be idle. Results are checked where the app stores them, through a new
 * SettingsManager, and where it shows them, after the rule's scenario recreates the activity. Web
 * rows are checked through the URL last loaded by the single web view in the window, and links in
 * plain views are found by walking the view tree.
 */
package de.telbevex.android.app2.view.settings

import android.content.Intent
import android.text.style.URLSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.unit.Density
import app.home.webViews
import app.settings.LastItemBottomArrangement
import com.onesignal.OneSignal
import de.telbevex.android.app2.R
import de.telbevex.android.manager.SettingsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<SettingsActivity>()

    private val activity get() = compose.activity
    /**
     * A new SettingsManager on each access, so reads see what the activity has stored by then.
     */
    private val settings get() = SettingsManager(activity)

    private fun text(id: Int) = activity.getString(id)

    private fun tap(id: Int) {
        // Scrolls first, since a row outside the visible part of the list may not be composed and
        // then could not be found by its text.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text(id)))
        compose.onNodeWithText(text(id)).performClick()
        compose.waitForIdle()
    }

    private fun back() {
        activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForIdle()
    }

    /**
     * single fails unless exactly one web view is in the window, so a page left open by an earlier
     * row would show up here.
     */
    private fun pageUrl() = shadowOf(webViews(activity.window.decorView).single()).lastLoadedUrl

    @Test
    fun switchesAreStoredWhereTheAppReadsThemAndShownAgainAfterARestart() {
        // One tap each flips the four switches, so the expected values are the opposites of their
        // starting values.
        listOf(R.string.auto_start, R.string.auto_quality, R.string.local_notification, R.string.location).forEach(::tap)
        assertEquals(listOf(true, false, true, false),
            settings.run { listOf(isAutoStart, isAutoChangeStreaming, isLocalBreakingnews, isLocationEnable) })

        // Recreating reads the switches back from storage. The toggleable nodes come in the same
        // order as the rows tapped above.
        compose.activityRule.scenario.recreate()
        val switches = compose.onAllNodes(isToggleable())
        switches[0].assertIsOn()
        switches[1].assertIsOff()
        switches[2].assertIsOn()
        switches[3].assertIsOff()
    }

    /** The push subscription's own opt-in (its public optedIn also needs a notification permission OneSignal reads from the system). */
    private fun pushOptedIn() = OneSignal.User.pushSubscription.let { it.javaClass.getMethod("getModel").invoke(it) }
        .let { it.javaClass.getMethod("getOptedIn").invoke(it) as Boolean }

    @Test
    fun theBreakingNewsSwitchOptsThePushSubscriptionOutAndIn() {
        // The switch starts off, so the first tap turns it on and the second off, which opts the
        // subscription out. The third tap turns it on and opts it in again.
        tap(R.string.local_notification)
        tap(R.string.local_notification)
        assertFalse(pushOptedIn())
        tap(R.string.local_notification)
        assertTrue(pushOptedIn())
    }

    @Test
    fun theLastRowMovesToTheBottomOfAColumnWithRoomAndAnEmptyColumnIsLaidOut() {
        val positions = IntArray(2)
        with(LastItemBottomArrangement) {
            // With 100 px of room and rows of 20 and 30 at density 1, the first row stays at 0 and
            // the last is placed at 100 - 30 = 70 rather than at 20 right after the first.
            Density(1f).arrange(100, intArrayOf(20, 30), positions)
            // An empty column must be arranged without throwing; its empty output is not checked.
            Density(1f).arrange(100, IntArray(0), IntArray(0))
        }
        assertEquals(listOf(0, 70), positions.toList())
    }

    @Test
    fun myDataIsSavedAndShownAgain() {
        tap(R.string.my_data)
        // Text replacement overwrites the whole field, so no earlier value is left in front of the
        // new one.
        compose.onNodeWithText(text(R.string.first_name_item)).performTextReplacement("Anna")
        compose.onNodeWithText(text(R.string.last_name_item)).performTextReplacement("Berg")
        compose.onNodeWithText(text(R.string.residence_item)).performTextReplacement("Musterstadt")
        compose.onNodeWithText(text(R.string.phone_number_item)).performTextReplacement("0123 456")
        // After back, the data is both shown in the settings list and stored in SettingsManager.
        back()
        compose.onNodeWithText("Anna").assertExists()
        assertEquals(listOf("Anna", "Berg", "Musterstadt", "0123 456"),
            settings.run { listOf(name, surname, userResidence, telephoneForInfo) })

        // After recreation, the form is filled from storage.
        compose.activityRule.scenario.recreate()
        tap(R.string.my_data)
        listOf("Anna", "Berg", "Musterstadt", "0123 456").forEach { compose.onNodeWithText(it).assertExists() }
    }

    @Test
    fun rowsOpenTheWebPagesTheConsentSettingsAndClose() {
        // Each web row loads its page's URL into the window's web view, and back closes the page
        // before the next row is tapped.
        tap(R.string.personal_data_protection)
        assertEquals(text(R.string.data_policy_url), pageUrl())
        back()
        tap(R.string.terms_of_use)
        assertEquals(text(R.string.terms_of_use_url), pageUrl())
        back()
        tap(R.string.help_site)
        assertEquals(text(R.string.help_screen_url), pageUrl())
        compose.onNodeWithText(text(R.string.help_website)).assertExists()
        back()

        // This row opens a dialog rather than a page.
        tap(R.string.auto_hide)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        ShadowDialog.getLatestDialog().dismiss()

        compose.onNodeWithText(text(R.string.settings_name)).assertExists()
        // The close button finishes the activity.
        compose.onNode(hasContentDescription(text(R.string.close))).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aboutUsLinksPhoneMailAndWebAndOpensTheSocialPages() {
        tap(R.string.about_us)
        // Collects the URLs of the URL spans in every TextView in the window; a view whose text is
        // not Spanned adds nothing.
        val links = textViews(activity.window.decorView).flatMap { view ->
            (view.text as? android.text.Spanned)?.getSpans(0, view.text.length, URLSpan::class.java)?.map { it.url }.orEmpty()
        }
        // The list of links found is the failure message, so a missing link shows what was there
        // instead.
        assertTrue(links.toString(), links.any { it.startsWith("tel:") })
        assertTrue(links.toString(), "mailto:studio@example.com" in links)
        assertTrue(links.toString(), links.any { it.startsWith("http://127.0.0.1:18080/web/") })

        compose.onNodeWithText("Instagram").performClick()
        // The social row starts a plain view intent for the URL from its string resource.
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(text(R.string.instagram_url), opened.dataString)
    }

    /**
     * Recursive: a TextView ends its branch, a group descends into each child, and any other view
     * adds nothing.
     */
    private fun textViews(root: View): List<TextView> = when (root) {
        is TextView -> listOf(root)
        is ViewGroup -> (0 until root.childCount).flatMap { textViews(root.getChildAt(it)) }
        else -> emptyList()
    }
}
