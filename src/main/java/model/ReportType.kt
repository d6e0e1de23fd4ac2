package model

import com.google.android.libraries.places.api.model.AutocompletePrediction

/** The kinds of traffic report; code is the number the report receiver knows the kind by. */
enum class ReportType(val code: Int) {
    SPEED_CAMERA(0),
    TRAFFIC_JAMS(2),
    ACCIDENT(5),
    TRAFFIC_BLOCK(3),
    CONSTRUCTION(1),
    ICY_ROAD(6),
    FOG(9),
    DANGER(10),
}

/** An address the autocomplete offers for the typed text. */
data class AddressSuggestion(val text: String, val prediction: AutocompletePrediction)
