package de.telbevex.android.utils

import de.telbevex.android.stubs.ItunesSearch
import de.telbevex.android.stubs.StationServer
import org.junit.After
import org.junit.Assert.assertEquals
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
    fun anAmpersandAndAMissingPartStillFindTheTrack() {
        assertEquals("Schwarz zu Blau (Live)", ItunesTrackInfoService.getTrackSearch("Peter Fox & Cold Steel", "Schwarz zu Blau (Live)")?.name)
        // only the artist: the first of its tracks
        assertEquals("Haus am See", ItunesTrackInfoService.getTrackSearch("Peter Fox", null)?.name)
    }
}
