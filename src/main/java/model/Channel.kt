package model

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/**
 * A channel of the station: its streams in both qualities, its logos and the key of its playlist
 * (a string resource). The text ids are for channels drawn with their own texts; 0 means none.
 */
data class Channel(
    val id: String,
    val name: String,
    val logoUri: String,
    @DrawableRes val iconId: Int,
    @DrawableRes val iconIdBig: Int,
    @StringRes val nameId: Int = 0,
    @StringRes val moodId: Int = 0,
    @StringRes val subId: Int = 0,
    @StringRes val moodDescriptionId: Int = 0,
    @StringRes val altTextId: Int = 0,
    val streamHigh: String = "",
    val streamLow: String = "",
    @StringRes val playlistKey: Int = 0,
)
