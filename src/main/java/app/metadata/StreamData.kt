/*
 * Splits a raw stream string into artist and title at the first '|', or at the first '-' when
 * there is no '|', computing both once during construction. With neither separator both are empty.
 * No trimming is done: "A - B" gives "A " and " B", and "A-B|C" gives artist A-B and title C.
 */
package app.metadata

import app.consent.Logger

class StreamData(val rawStreamData: String) {
    val artist: String
    val title: String

    fun parseArtist(): String {
        try {
            var index = rawStreamData.indexOf("|")
            if (index == -1) {
                index = rawStreamData.indexOf("-")
            }
            if (index != -1) {
                return rawStreamData.substring(0, index)
            }
        } catch (e: StringIndexOutOfBoundsException) {
            Logger.logError(IllegalStateException("rawStreamData = $rawStreamData", e))
        }
        return ""
    }

    fun parseTitle(): String {
        try {
            var index = rawStreamData.indexOf("|")
            if (index == -1) {
                index = rawStreamData.indexOf("-")
            }
            if (index != -1) {
                return rawStreamData.substring(index + 1)
            }
        } catch (e: StringIndexOutOfBoundsException) {
            Logger.logError(IllegalStateException("rawStreamData = $rawStreamData", e))
        }
        return ""
    }

    /**
     * The parsers read only rawStreamData, a constructor property that is already set when this
     * block runs.
     */
    init {
        artist = parseArtist()
        title = parseTitle()
    }
}
