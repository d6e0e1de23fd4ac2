/*
 * Drives TrafficScreen in an activity as MainActivity shows it, with the bottom sheet collapsed,
 * against StationServer's traffic data. Dialogs such as the consent banner and the permission
 * prompts are answered by answerDialog, which clicks one button of the latest dialog and then
 * drains the main looper. Each test then reads the view model's state, the nodes on screen or the
 * next started activity. The tests cover the map's consent notice, the switch that enables the
 * map, list selection and sorting, the report button and the location prompts.
 */
package app.traffic

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material.BottomSheetValue
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.rememberBottomSheetState
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import app.consent.UsercentricsHelper
import de.telbevex.android.app2.R
import de.telbevex.android.app2.view.AMSApp
import de.telbevex.android.app2.view.traffic.report.ReportTrafficActivity
import de.telbevex.android.manager.SettingsManager
import de.telbevex.android.stubs.StationServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import player.MiniPlayerHeight
import traffic.TrafficScreen

@RunWith(RobolectricTestRunner::class)
class TrafficScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<AMSApp>()

    @Before
    fun startServer() {
        StationServer.start()
        System.setProperty("traffic.url", StationServer.baseUrl + "/blitzer/")
    }

    @After
    fun stopServer() {
        System.clearProperty("traffic.url")
        StationServer.stop()
    }

    /** The traffic tab as MainActivity shows it. */
    @OptIn(ExperimentalMaterialApi::class)
    private fun show(viewModel: TrafficViewModel) = Robolectric.buildActivity(ComponentActivity::class.java).setup().get().apply {
        // The screen starts with its bottom sheet collapsed.
        setContent { TrafficScreen(MiniPlayerHeight, 0.dp, rememberBottomSheetState(BottomSheetValue.Collapsed), viewModel) }
    }

    /**
     * Accepts by default; pass BUTTON_NEGATIVE to refuse.
     */
    private fun answerDialog(button: Int = DialogInterface.BUTTON_POSITIVE) {
        (ShadowDialog.getLatestDialog() as DialogInterface).let {
            (it as? AlertDialog)?.getButton(button)?.performClick() ?: (it as androidx.appcompat.app.AlertDialog).getButton(button).performClick()
        }
        // Drains the main looper so the click's effects are done before anything is asserted.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun mapTabWaitsForTheMapsConsentThenFiltersTheSpots() {
        val viewModel = TrafficViewModel(app)
        viewModel.load()
        val activity = show(viewModel)
        // the consent banner of the app's start, refused
        UsercentricsHelper.showFirstLayerIfNeeded(activity)
        answerDialog(DialogInterface.BUTTON_NEGATIVE)
        compose.onNodeWithText(app.getString(R.string.permission_needed)).assertExists()

        // Tapping the location_permission text opens a dialog; accepting it removes the notice and
        // shows the map's info toast.
        compose.onNodeWithText(app.getString(R.string.location_permission)).performClick()
        answerDialog()
        compose.onNodeWithText(app.getString(R.string.permission_needed)).assertDoesNotExist()
        compose.onNodeWithText(app.getString(R.string.info_toast_traffic_map)).assertExists()

        // The camera chip hides every event item.
        compose.onNodeWithText(app.getString(R.string.camera)).performClick()
        assertFalse(viewModel.spots().any { it is EventItem })
    }

    @Test
    fun theEnableMapSwitchShowsTheMap() {
        val viewModel = TrafficViewModel(app)
        val activity = show(viewModel)
        UsercentricsHelper.showFirstLayerIfNeeded(activity)
        answerDialog(DialogInterface.BUTTON_NEGATIVE)
        // The map's switch is the only toggleable node; turning it on removes the notice with no
        // dialog and shows the chips.
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText(app.getString(R.string.permission_needed)).assertDoesNotExist()
        compose.onNodeWithText(app.getString(R.string.camera)).assertExists()
    }

    @Test
    fun listTabShowsTheNearestFirstAndATapSelectsTheSpot() {
        locateDevice(app)
        val viewModel = TrafficViewModel(app)
        viewModel.load()
        val activity = show(viewModel)
        // The list text appears more than once; the last node is the tab.
        compose.onAllNodesWithText(app.getString(R.string.list)).onLast().performClick()
        assertEquals(TrafficTab.List, viewModel.displayMode)

        // Jahnplatz's row shows its distance in this form.
        compose.onNodeWithText(" | 803 m entfernt").assertExists()
        compose.onNodeWithText("Parkhaus Jahnplatz, Bielefeld").performClick()
        assertEquals(1101L, viewModel.selectedSpot?.id)

        // Opens the sort menu, which shows the current order, and picks sorting by name, so "A2:
        // Hannover" comes first.
        compose.onNodeWithText(app.getString(R.string.sort_distance)).performClick()
        compose.onNodeWithText(app.getString(R.string.sort_name)).performClick()
        assertEquals("A2: Hannover", viewModel.spots().first().title)

        // the report button, the one button without a text
        compose.onNode(hasClickAction() and SemanticsMatcher("no text") { SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config }).performClick()
        // The report button starts ReportTrafficActivity.
        assertEquals(ReportTrafficActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun locationToastsLeadToTheSystemSettingsOrTheAppSetting() {
        val viewModel = TrafficViewModel(app)
        viewModel.load()
        val activity = show(viewModel)
        compose.onAllNodesWithText(app.getString(R.string.list)).onLast().performClick()
        // Toast labels are shown in upper case; without the system permission the toast opens the
        // app's details page in the system settings.
        compose.onNodeWithText(app.getString(R.string.system_location_permission_needed).uppercase()).performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        locateDevice(app)
        // With the permission granted but the app setting off, the other toast shows; accepting
        // its dialog turns the setting on and enables location.
        SettingsManager(app).setLocationState(false)
        viewModel.refreshLocationPermission()
        compose.onNodeWithText(app.getString(R.string.locating_permission_needed).uppercase()).performClick()
        answerDialog()
        assertTrue(SettingsManager(app).isLocationEnable())
        assertTrue(viewModel.options.isEnabled)
    }
}
