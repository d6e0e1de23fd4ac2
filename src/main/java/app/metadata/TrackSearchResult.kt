/*
 * Carries one iTunes track hit, with equality, hashing and text form written out over the six
 * constructor values.
 */
package app.metadata

class TrackSearchResult(val name: String?, val artist: String?, val trackUrl: String?, val collection: String?, val genre: String?, val imageMedium: String?) {
    /**
     * Computed on each read, so it stays out of equals, hashCode and toString. Example:
     * .../100x100bb.jpg becomes .../600x600bb.jpg, and a URL without 100x100 comes back unchanged.
     */
    val largeImage: String?
        get() = imageMedium?.replace("100x100", "600x600")

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TrackSearchResult) return false

        if (name != other.name) return false
        if (artist != other.artist) return false
        if (trackUrl != other.trackUrl) return false
        if (collection != other.collection) return false
        if (genre != other.genre) return false
        if (imageMedium != other.imageMedium) return false

        return true
    }

    override fun hashCode(): Int {
        // Nulls count as 0 and each field is folded in with a factor of 31, so objects that are
        // equal under equals get the same hash.
        var result = name?.hashCode() ?: 0
        result = 31 * result + (artist?.hashCode() ?: 0)
        result = 31 * result + (trackUrl?.hashCode() ?: 0)
        result = 31 * result + (collection?.hashCode() ?: 0)
        result = 31 * result + (genre?.hashCode() ?: 0)
        result = 31 * result + (imageMedium?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "TrackSearchResult(name=$name, artist=$artist, trackUrl=$trackUrl, collection=$collection, genre=$genre, imageMedium=$imageMedium)"
    }


}
