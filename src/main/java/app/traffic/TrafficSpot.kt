package app.traffic

import com.google.android.gms.maps.model.LatLng

interface TrafficSpot {
    val id: Long
    val count: Int
    val latitude: Double
    val longitude: Double
    val category: IconPair
    val title: String
    val subtitle: String
    val label: String
    val weight: Float

    /**
     * A new LatLng is built on each read from the current latitude and longitude.
     */
    val position: LatLng
        get() = LatLng(latitude, longitude)
}
