/*
 * StreamData splits a stream title into artist and title, at "|" ahead of "-" and without
 * trimming, and leaves both empty when the text has neither separator.
 */
package app.metadata

import org.junit.Assert.assertEquals
import org.junit.Test

class StreamDataTest {

    @Test
    fun streamTitleIsSplitIntoArtistAndTrack() {
        val data = StreamData("Peter Fox - Haus am See")
        // The spaces around the hyphen stay on both parts.
        assertEquals("Peter Fox ", data.artist)
        assertEquals(" Haus am See", data.title)

        val piped = StreamData("AC|DC-Live")
        // With both separators, the pipe decides and the hyphen stays in the title.
        assertEquals(listOf("AC", "DC-Live"), listOf(piped.artist, piped.title))

        val streamId = StreamData("uk")
        assertEquals(listOf("", ""), listOf(streamId.artist, streamId.title))
    }
}
