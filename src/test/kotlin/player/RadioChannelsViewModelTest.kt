/*
 * Tests RadioChannelsViewModel against StationServer on the app's port. The radio stream route is
 * replaced so that each request's path is recorded in streams before RadioStream answers it. The
 * teardown stops the view model, clears the iTunes property, restores the plain route and then
 * stops the server. The tests cover the channel list, playback with track data enriched by the
 * iTunes search, switching stream quality, the order of recent channels, and local news playing
 * instead of a channel.
 */
package player

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import app.traffic.idleUntil
import de.telbevex.android.stubs.ItunesSearch
import de.telbevex.android.stubs.RadioStream
import de.telbevex.android.stubs.StationServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import quality.StreamQuality

@RunWith(RobolectricTestRunner::class)
class RadioChannelsViewModelTest {
    /**
     * Paths of stream requests in arrival order; last() is the stream most recently asked for.
     */
    private val streams = mutableListOf<String>()
    private lateinit var vm: RadioChannelsViewModel

    @Before
    fun start() {
        StationServer.startOnAppPort()
        // The request's path is recorded first, then the same request is handed to RadioStream, so
        // the answer stays unchanged.
        StationServer.route(RadioStream.PATH) { streams += it.requestURI.path; RadioStream.handle(it) }
        System.setProperty("itunes.search.url", StationServer.baseUrl + ItunesSearch.PATH)
        vm = RadioChannelsViewModel(ApplicationProvider.getApplicationContext<Application>())
        vm.loadChannels()
    }

    @After
    fun stop() {
        vm.stop()
        System.clearProperty("itunes.search.url")
        // Puts the plain RadioStream handler back, so the recording lambda does not outlive this
        // test.
        StationServer.route(RadioStream.PATH, RadioStream)
        StationServer.stop()
    }

    @Test
    fun playsTheChannelStreamWithTheTrackInfoOfItsTitles() {
        // The four channel ids in the order the view model loaded them.
        assertEquals(listOf("main", "hits", "carnival", "christmas"), vm.channels.value.map { it.id })
        vm.play()
        // Playback starts asynchronously, so the first playback entry must reach PLAYING before
        // playbackState is checked.
        idleUntil { vm.channelsState.value.playbacks[0].state == PlayState.PLAYING }
        assertTrue(vm.playbackState.isPlaying)
        // the stream's last title, enriched by the iTunes search
        idleUntil { vm.uiState.value.metadataState.trackMetadata.artist == "Die Toten Hosen" }
        // mediaId is the channel id; the track title and the album name come from the search
        // answer.
        val track = vm.uiState.value.metadataState.trackMetadata
        assertEquals(listOf("main", "Tage wie diese", "Ballast der Republik"), listOf(track.mediaId, track.track, track.collection))
        // The large cover address is built on the test server's base URL.
        assertEquals(StationServer.baseUrl + "/artwork/ballast-der-republik/600x600bb.jpg", track.coverLarge)
        // The same metadata is kept per channel id in trackMetaList.
        assertEquals(track, vm.trackMetaList["main"])
        assertEquals("AMS Radio", vm.uiState.value.metadataState.radioChannel?.title)
    }

    @Test
    fun switchingQualityPlaysTheOtherStream() {
        vm.play()
        idleUntil { streams.isNotEmpty() }
        // The starting quality is read, not assumed, and the expected quality is its opposite.
        val first = vm.uiState.value.streamQuality
        vm.toggleStreamQuality()
        val other = if (first == StreamQuality.HIGH) StreamQuality.LOW else StreamQuality.HIGH
        assertEquals(other, vm.uiState.value.streamQuality)
        // Toggling must make the server receive a request for the other file: radio_hq for HIGH,
        // radio_lq for LOW.
        idleUntil { streams.last() == if (other == StreamQuality.HIGH) "/stream/radio_hq.mp3" else "/stream/radio_lq.mp3" }
    }

    @Test
    fun theLastPlayedLeadsTheRecentChannels() {
        val main = vm.channels.value[0]
        vm.onChannelClicked(main)
        vm.selectChannel("hits")
        vm.onChannelClicked(main)
        // Clicking main, selecting hits, then clicking main again gives exactly main then hits.
        // The repeated channel moves to the front and is not listed twice.
        assertEquals(listOf("main", "hits"), vm.channelsState.value.recentChannels.map { it.id })
        assertEquals("main", vm.selectedChannelId)
    }

    @Test
    fun newsPlaysInsteadOfTheChannelUntilStopped() {
        vm.setAutoPlay(true)
        // Switching auto play on starts local news, which requests /stream/local_news and makes
        // the news id the current mediaId.
        idleUntil { vm.channelsState.value.localNews.state == PlayState.PLAYING }
        assertEquals("/stream/local_news", streams.last())
        assertEquals(Radio.LOCAL_NEWS_ID, vm.uiState.value.metadataState.trackMetadata.mediaId)
        // Turning the sound off keeps the playback running.
        vm.setSound(false)
        assertTrue(vm.playbackState.isPlaying)
        // Switching auto play off returns the news to IDLE, and no channel plays in its place.
        vm.setAutoPlay(false)
        assertEquals(PlayState.IDLE, vm.channelsState.value.localNews.state)
        assertTrue(!vm.playbackState.isPlaying)
    }
}
