// Stand-in for the Google Places SDK's models (not served): only the members the app calls.
package com.google.android.libraries.places.api.model

import android.text.SpannableString
import android.text.style.CharacterStyle
import com.google.android.gms.maps.model.LatLng

class AutocompletePrediction(val placeId: String, private val fullText: String) {
    /** The whole address; the stand-in marks no matched parts, so [style] is not applied. */
    fun getFullText(style: CharacterStyle?) = SpannableString(fullText)
}

class Place(val latLng: LatLng?) {
    enum class Field { LAT_LNG }
}
