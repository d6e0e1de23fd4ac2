package station

/** A station as the player panel names it: title, frequency and a flag such as a news label. */
data class Station(val title: String, val frequency: String = "", val flag: String? = null)
