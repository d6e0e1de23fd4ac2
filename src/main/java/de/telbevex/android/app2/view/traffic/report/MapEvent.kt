package de.telbevex.android.app2.view.traffic.report

import com.google.android.gms.maps.model.LatLng

/** Camera commands to the report form's map. */
sealed class MapEvent {
    data class LocationChanged(val location: LatLng) : MapEvent()
}
