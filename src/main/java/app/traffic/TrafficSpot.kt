/*
 * Describes a map point with an id, coordinates, icons, display texts and a distance, and position
 * builds a LatLng from latitude and longitude.
 */
package app.traffic

import com.google.android.gms.maps.model.LatLng

interface TrafficSpot {
    val id: Long
    val icon: Int
    val latitude: Double
    val longitude: Double
    val icons: IconPair
    val title: String
    val subtitle: String
    val label: String
    val distance: Float

    val position: LatLng
        get() = LatLng(latitude, longitude)
}
