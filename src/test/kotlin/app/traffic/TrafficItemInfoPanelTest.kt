/*
 * Draws TrafficItemInfoPanel for the view model's selected spot, as MainActivity's bottom sheet
 * does, and taps its buttons. The panel is composed only while selectedSpot is non-null, so
 * selecting a spot shows it and clearing the selection removes it. Its actions go straight to the
 * view model, whose display mode, list event and selection the test checks. The server and
 * traffic.url are set up and torn down around each test as in the other traffic tests.
 */
package app.traffic

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import de.telbevex.android.app2.view.AMSApp
import de.telbevex.android.stubs.StationServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrafficItemInfoPanelTest {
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

    @Test
    fun thePanelsButtonsShowTheSpotInTheListAndClose() {
        locateDevice(app)
        val viewModel = TrafficViewModel(app)
        // Kesselbrink is the parking house with id 1102.
        val kesselbrink = viewModel.load().first { it.title.startsWith("Kesselbrink") }
        // as MainActivity's bottom sheet shows it
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            viewModel.selectedSpot?.let {
                TrafficItemInfoPanel(
                    it, 300.dp, viewModel.displayMode == TrafficTab.Map, viewModel.options.isEnabled,
                    { viewModel.onPanelPrimaryAction() }, { viewModel.onPanelSecondaryAction() }, { viewModel.setSelectedItem(null) },
                )
            }
        }
        // Selected after setContent, so the panel only appears through recomposition.
        viewModel.setSelectedItem(kesselbrink)

        // The node described as "Schließen" switches to the list tab and queues a scroll to
        // Kesselbrink's id 1102; the panel stays, as the next tap needs it.
        compose.onNodeWithContentDescription("Schließen").performClick()
        assertEquals(TrafficTab.List, viewModel.displayMode)
        assertEquals(ListEvent.ScrollTo(1102L), viewModel.listEvent)

        // The panel's first clickable node clears the selection, and the panel goes away.
        compose.onAllNodes(hasClickAction()).onFirst().performClick()
        assertNull(viewModel.selectedSpot)
    }
}
