/*
 * Tests the radio channel screens against StationServer on the app's port, with a
 * RadioChannelsViewModel created and loaded before each test. The first test renders RadioScreen
 * in a plain activity from the model's channel state, track list and callbacks. It checks the news
 * entries, and that tapping a channel selects and plays it and brings up the recent section. The
 * second launches RadioChannelsActivity itself, marks a favourite, picks a channel, and expects
 * the activity to finish.
 */
package radios

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import de.telbevex.android.app2.view.radios.RadioChannelsActivity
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
import player.RadioChannelsViewModel

@RunWith(RobolectricTestRunner::class)
class RadioScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var vm: RadioChannelsViewModel

    @Before
    fun start() {
        StationServer.startOnAppPort()
        System.setProperty("itunes.search.url", StationServer.baseUrl + ItunesSearch.PATH)
        vm = RadioChannelsViewModel(ApplicationProvider.getApplicationContext<Application>())
        vm.loadChannels()
    }

    @After
    fun stop() {
        vm.stop()
        System.clearProperty("itunes.search.url")
        StationServer.stop()
    }

    @Test
    fun tappingAChannelPlaysItAndListsItAsRecent() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            // The three callbacks forward channel clicks, auto play and sound to the view model;
            // the screen is otherwise built only from the model's current state.
            RadioScreen(0.dp, vm.channelsState.value, vm.trackMetaList, { vm.onChannelClicked(it) }, { vm.setAutoPlay(it) }, { vm.setSound(it) })
        }
        compose.onNodeWithText("Lokalnachrichten").assertExists()
        compose.onNodeWithText("Weltnachrichten").assertExists()
        // No channel has been played yet, so the recent section is absent.
        compose.onNodeWithText("Zuletzt gehört").assertDoesNotExist()
        compose.onNodeWithText("AMS Hits").performClick()
        assertEquals("hits", vm.selectedChannelId)
        assertTrue(vm.playbackState.isPlaying)
        // The section that was missing before the click must now be shown.
        compose.onNodeWithText("Zuletzt gehört").assertExists()
    }

    @Test
    fun theChannelListPicksAChannelAndClosesAndKeepsFavourites() {
        // The real activity is launched; the empty compose rule finds whatever Compose content it
        // sets.
        val controller = Robolectric.buildActivity(RadioChannelsActivity::class.java).setup()
        compose.onNodeWithText("AMS Weihnachten").assertExists()
        compose.onAllNodesWithContentDescription("Favorit")[3].performClick()
        // After the fourth Favorit button is pressed, christmas must lead the playback list.
        assertEquals("christmas", vm.channelsState.value.playbacks.first().channel.id)
        compose.onNodeWithText("AMS Karneval").performClick()
        assertEquals("carnival", vm.selectedChannelId)
        assertTrue(vm.playbackState.isPlaying)
        // Picking a channel also closes the list activity.
        assertTrue(controller.get().isFinishing)
    }
}
