package app.traffic

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.google.android.gms.maps.model.LatLng
import de.telbevex.android.app2.R

/** A spot's two drawables: the small icon of the list, and the map marker. */
data class IconPair(@DrawableRes val icon: Int, @DrawableRes val marker: Int)

enum class SenderKind { CURRENT, OTHER, UNKNOWN }

enum class ParkingType { PARKING_WITH_ROOF, PARKING_NO_ROOF }

enum class ParkingStatus { FULL, ALMOST_FULL, FREE, NONE }

/**
 * The spots the mapper builds. The list and the panel read icon as the list icon, icons as the
 * marker pair, label as the list header and distance as the distance from the device in km (0
 * while it is unknown).
 */
data class EventItem(
    override val id: Long,
    override val title: String,
    val typeString: String,
    val typeIcon: Int,
    val type: String,
    val sender: SenderKind,
    val description: String?,
    val location: String?,
    val road: String?,
    val lastSeenDate: String,
    val speed: Int,
    override val latitude: Double,
    override val longitude: Double,
    val iconBigRes: IconPair,
) : TrafficSpot {
    override val icon get() = typeIcon
    override val icons get() = iconBigRes
    override val subtitle get() = description.orEmpty()
    override val label get() = title
    override var distance = 0f
    val name get() = subtitle
}

data class ParkingItem(
    override val id: Long,
    override val title: String,
    val typeString: String,
    val typeIcon: Int,
    val infoText: String,
    val sender: SenderKind,
    val description: String,
    val location: String?,
    val parkingType: ParkingType,
    val status: ParkingStatus,
    val freeParking: Int?,
    val maxParking: Int?,
    val parkingText: String?,
    override val latitude: Double,
    override val longitude: Double,
    val iconBigRes: IconPair,
) : TrafficSpot {
    override val icon get() = typeIcon
    override val icons get() = iconBigRes
    override val subtitle get() = typeString
    override val label get() = title
    override var distance = 0f
    fun getAvailabilityInfo() = parkingText.orEmpty()
}

data class ReportItem(
    override val id: Long,
    override val title: String,
    val typeString: String,
    val typeIcon: Int,
    val type: String,
    val sender: SenderKind,
    val description: String?,
    val road: String?,
    val text: String,
    override val latitude: Double,
    override val longitude: Double,
    val iconBigRes: IconPair,
) : TrafficSpot {
    override val icon get() = typeIcon
    override val icons get() = iconBigRes
    override val subtitle get() = text
    override val label get() = title
    override var distance = 0f
}

enum class FilterType { TRAFFIC, CAMERA, PARKING }

/** The kinds of spots shown; hasParking: the data holds parking houses at all. */
data class TrafficFilterSelection(
    val traffic: Boolean = true,
    val camera: Boolean = true,
    val parking: Boolean = true,
    val hasParking: Boolean = false,
) {
    fun toggle(type: FilterType) = when (type) {
        FilterType.TRAFFIC -> copy(traffic = !traffic)
        FilterType.CAMERA -> copy(camera = !camera)
        FilterType.PARKING -> copy(parking = !parking)
    }

    fun shows(spot: TrafficSpot) = when (spot) {
        is EventItem -> camera
        is ParkingItem -> parking
        else -> traffic
    }
}

/** The traffic tab's sub-tabs, in the order of its tab row. */
enum class TrafficTab { Map, List }

/** What keeps the device location off the traffic tab: nothing, the system, or the app's own setting. */
enum class LocationToastState { NOT_NEEDED, SYSTEM_PERM_NEEDED, APP_PERM_NEEDED }

enum class SortingType(@StringRes val label: Int) { DISTANCE(R.string.sort_distance), NAME(R.string.sort_name) }

/** A row of the traffic list; the map shows the spots among them. */
sealed interface TrafficItem {
    data class Spot(val spot: TrafficSpot) : TrafficItem
}

/** Camera commands to the traffic map. */
sealed interface MapEvent {
    data class MoveCamera(val location: LatLng) : MapEvent
}

/** Commands to the traffic list. */
sealed interface ListEvent {
    data class ScrollTo(val spotId: Long) : ListEvent
}
