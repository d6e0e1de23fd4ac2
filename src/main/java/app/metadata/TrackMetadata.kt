/*
 * Holds display metadata for one track and can go through Java serialization; EMPTY has a blank
 * artist and track and nulls elsewhere.
 */
package app.metadata

import java.io.Serializable

data class TrackMetadata(val mediaId: String? = null, val artist: String?, val track: String?, val cover: String? = null, val coverLarge: String? = null, val url: String? = null, val genre: String? = null, val collection: String? = null) : Serializable {
    companion object {
        val EMPTY = TrackMetadata(artist = "", track = "")
    }
}
