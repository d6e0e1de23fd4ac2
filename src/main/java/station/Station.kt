package station

/** A station as the player panel names it: title, frequency, a flag such as a news label, and the page it opens. */
data class Station(val title: String, val frequency: String = "", val flag: String? = null, val url: String? = null)
