/*
 * Renders PlayerPanel by hand in a plain ComponentActivity, fed from a real
 * RadioChannelsViewModel. The model loads its channels from StationServer on the app's port, and
 * the iTunes search is pointed at the same server. The panel's state comes from uiState collected
 * as Compose state. Its expanded flag is a local state, set by the first callback and fed into
 * updateTransition. The navigation callbacks append labels to calls. The test plays from the mini
 * player, opens the full player by tapping the title, presses four header controls, and checks the
 * order of the recorded labels.
 */
package player

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.core.updateTransition
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import de.telbevex.android.stubs.ItunesSearch
import de.telbevex.android.stubs.StationServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The fixed 360 by 800 dp screen keeps the layout, and so which nodes are shown, the same on every
 * run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class PlayerPanelTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var vm: RadioChannelsViewModel
    /**
     * Labels of the navigation callbacks in the order they fired; the test compares the whole
     * list, so an extra call such as share fails it.
     */
    private val calls = mutableListOf<String>()

    @Before
    fun start() {
        StationServer.startOnAppPort()
        System.setProperty("itunes.search.url", StationServer.baseUrl + ItunesSearch.PATH)
        vm = RadioChannelsViewModel(ApplicationProvider.getApplicationContext<Application>())
        // The model is created and its channels are loaded before any UI exists. In the teardown,
        // vm.stop runs before the property is cleared and the server stops.
        vm.loadChannels()
    }

    @After
    fun stop() {
        vm.stop()
        System.clearProperty("itunes.search.url")
        StationServer.stop()
    }

    @Test
    fun theMiniPlayerOpensIntoTheFullPlayerThatControlsTheRadio() {
        // A bare ComponentActivity hosts the panel, so only PlayerPanel is under test, not the
        // app's own screens.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            val ui by vm.uiState.collectAsState()
            var expanded by remember { mutableStateOf(false) }
            // Positional callbacks that the test does not check are empty lambdas. Only the play,
            // volume and quality ones reach the view model; the others record a label.
            PlayerPanel(
                Modifier, 700.dp, ui.playerState, ui.metadataState, ui.playerColorsState, ui.volumeState,
                ui.deviceConnectionState, null, ui.isServiceRunning, ui.streamQuality,
                { expanded = it }, { calls += "settings" }, { vm.changePlayState(it) }, { vm.setVolume(it) },
                { vm.toggleStreamQuality() }, {}, {}, { calls += "channels" }, { calls += "share" }, {},
                transition = updateTransition(expanded, "panel"),
                openPlaylistScreen = { calls += "playlist" }, openDeviceConnectionScreen = { calls += "cast" },
            )
        }
        // mini player: app name and channel; play
        compose.onNodeWithText("AMS Radio - AMS Radio").assertExists()
        // More than one node carries the Play/Stop description, so the first is clicked; it
        // reaches changePlayState, after which the model reports playing.
        compose.onAllNodesWithContentDescription("Play/Stop").onFirst().performClick()
        assertTrue(vm.playbackState.isPlaying)
        // the full player: the header's buttons
        compose.onNodeWithText("AMS Radio - AMS Radio").performClick()
        compose.onNodeWithContentDescription("Einstellungen").performClick()
        compose.onNodeWithContentDescription("Playlist").performClick()
        // In the full player the bare channel title is a node of its own, bound to the channels
        // callback.
        compose.onNodeWithText("AMS Radio").performClick()
        compose.onNodeWithContentDescription("Gerät verbinden").performClick()
        assertEquals(listOf("settings", "playlist", "channels", "cast"), calls)
    }
}
