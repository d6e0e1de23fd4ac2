package radios

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.onFirst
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
import org.robolectric.Shadows.shadowOf
import player.RadioChannelsViewModel
import java.util.concurrent.TimeUnit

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

    private fun waitFor(what: () -> Boolean) {
        repeat(200) {
            if (what()) return
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            Thread.sleep(25)
        }
        assertTrue("timed out", what())
    }

    @Test
    fun tappingAChannelPlaysItWithItsLiveTitle() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            RadioScreen(0.dp, vm.channelsState.value, vm.trackMetaList, { vm.onChannelClicked(it) }, { vm.setAutoPlay(it) }, { vm.setSound(it) })
        }
        compose.onNodeWithText("Lokalnachrichten").assertExists()
        compose.onNodeWithText("Weltnachrichten").assertExists()
        compose.onNodeWithText("Zuletzt gehört").assertDoesNotExist()
        compose.onNodeWithText("AMS Hits").performClick()
        assertEquals("hits", vm.selectedChannelId)
        waitFor { vm.trackMetaList["hits"]?.artist == "Die Toten Hosen" }
        compose.onNodeWithText("Zuletzt gehört").assertExists()
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Tage wie diese"))
        compose.onNodeWithText("Die Toten Hosen").assertExists()
    }

    @Test
    fun theChannelListPicksAChannelAndClosesAndKeepsFavourites() {
        val controller = Robolectric.buildActivity(RadioChannelsActivity::class.java).setup()
        compose.onNodeWithText("AMS Weihnachten").assertExists()
        compose.onAllNodesWithContentDescription("Favorit")[3].performClick()
        assertEquals("christmas", vm.channelsState.value.playbacks.first().channel.id)
        compose.onNodeWithText("AMS Karneval").performClick()
        assertEquals("carnival", vm.selectedChannelId)
        assertTrue(vm.playbackState.isPlaying)
        assertTrue(controller.get().isFinishing)
    }
}
