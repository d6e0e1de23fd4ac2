package app.metadata

import de.telbevex.android.stubs.ItunesSearch
import de.telbevex.android.stubs.StationServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ItunesTrackInfoServiceTest {

    @Before
    fun startServer() {
        StationServer.start()
        System.setProperty("itunes.search.url", StationServer.baseUrl + ItunesSearch.PATH)
    }

    @After
    fun stopServer() {
        System.clearProperty("itunes.search.url")
        StationServer.stop()
    }

    @Test
    fun searchAnswerIsMappedToTrackInfo() {
        val track = ItunesTrackInfoService.searchTrack("Peter Fox ", " Haus am See")!!

        assertEquals(listOf("Haus am See", "Peter Fox", "Stadtaffe", "Hip-Hop/Rap"), listOf(track.name, track.artist, track.collection, track.genre))
        assertEquals(StationServer.baseUrl + "/artwork/stadtaffe/600x600bb.jpg", track.largeImage)
    }

    @Test
    fun noHitGivesNoTrackInfo() {
        assertNull(ItunesTrackInfoService.searchTrack("Peter Fox", "Schwarz zu Blau"))
    }
}
