/*
 * Tests MetadataDelegate against StationServer, whose ItunesSearch path the delegate reaches
 * through the itunes.search.url system property. The server is started and the property set before
 * each test, then cleared and stopped after, so no test sees another's override. One test covers
 * parsing a stream title and skipping a repeated one; the other covers resolving a stream id to a
 * cached cover file.
 */
package app.metadata

import androidx.test.core.app.ApplicationProvider
import de.telbevex.android.stubs.ItunesSearch
import de.telbevex.android.stubs.StationServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.URI

@RunWith(RobolectricTestRunner::class)
class MetadataDelegateTest {
    @Before
    fun startServer() {
        // Started on the app's own port, since the covers here are fetched without any URL
        // override.
        StationServer.startOnAppPort()
        System.setProperty("itunes.search.url", StationServer.baseUrl + ItunesSearch.PATH)
    }

    @After
    fun stopServer() {
        System.clearProperty("itunes.search.url")
        StationServer.stop()
    }

    @Test
    fun aRepeatedTitleGivesNothingNew() {
        val delegate = MetadataDelegate(ApplicationProvider.getApplicationContext())
        // An "artist|title" string; the catalogue lookup adds the collection and the genre.
        val track = delegate.createMetadata("Peter Fox|Haus am See")!!
        assertEquals(listOf("Peter Fox", "Haus am See", "Stadtaffe", "Hip-Hop/Rap"), listOf(track.artist, track.track, track.collection, track.genre))
        // The same title a second time returns null.
        assertNull(delegate.createMetadata("Peter Fox|Haus am See"))
        // not in the catalogue: the parsed parts stay
        assertEquals("Unbekannt", delegate.createMetadata("Niemand|Unbekannt")!!.track)
    }

    @Test
    fun aStreamIdShowsThatStreamsCoverKeptInTheCache() {
        val delegate = MetadataDelegate(ApplicationProvider.getApplicationContext())
        // A stream id padded with spaces is still recognised; the cover comes back as a file URI
        // to the cached copy.
        val cover = File(URI(delegate.createMetadata(" uk ")!!.cover!!))
        // named after the cover's ETag, so a new cover on the server is fetched anew
        assertNotEquals("uk-null", cover.name)
        // The file name is the stream id, a hyphen and the ETag that fetchEtag reads for the
        // cover's address.
        assertEquals("uk-" + delegate.fetchEtag(StationServer.baseUrl + "/covers/cover_uk.png"), cover.name)
        // The cached file holds exactly the bytes the server serves for that cover.
        assertEquals(File(StationServer.dataDir, "images/cover_uk.png").readBytes().toList(), cover.readBytes().toList())
        // an unknown id falls back to the default cover
        assertTrue(File(URI(delegate.getCoverPath("xx")!!)).name.startsWith("default-"))
    }
}
