/*
 * Turns Event and Meldung records into the TrafficSpot display items EventItem, ParkingItem and
 * ReportItem, filling in localized strings, drawable resource ids and shifted ids. mapEvents maps
 * each event in turn, while mapMeldungs sorts Meldung records by their type text, sending parking
 * types to mapParking and the rest to mapReport. Icons come from lookup tables keyed on the speed
 * value, on parking type and status, or on type text matched without regard to case. The Context
 * serves only to read string resources, and the station name is read once when the mapper is
 * built.
 */
package app.traffic

import android.content.Context
import de.telbevex.android.app.R
import de.telbevex.android.app.model.Event
import de.telbevex.android.app.model.Meldung

class TrafficItemMapper(private val context: Context) {

    private val tag: String = TrafficItemMapper::class.java.simpleName

    /**
     * Read once at construction; classifySender compares each event sender against this exact
     * text.
     */
    private val stationName = context.resources.getString(R.string.station_name)

    /**
     * Only an exact, case-sensitive match gives CURRENT, so a null sender or one that differs in
     * case or spacing gives OTHER.
     */
    private fun classifySender(sender: String?): SenderKind =
        if (sender == stationName) SenderKind.CURRENT else SenderKind.OTHER

    fun mapEvents(items: List<Event>): List<TrafficSpot> = items.map(::mapEvent)

    fun mapEvent(event: Event): EventItem {
        val speed = event.speed
        // Joins direction and other text with a blank line between them. If either is null or
        // blank, the other one is used alone: direction "north" with other "" gives "north", and
        // both present gives "north\n\nrest".
        val description: String = when {
            event.direction.isNullOrBlank() -> event.other
            event.other.isNullOrBlank() -> event.direction
            else -> "${event.direction}\n\n${event.other}"
        }
        // typeIcon gets the single marker drawable for the speed, while iconBigRes gets the
        // matching IconPair.
        return EventItem(
            id = -(event.id + 1000L),
            title = "${event.location}: ${event.road}",
            typeString = context.getString(R.string.speed_camera),
            typeIcon = getSpeedIcon(speed),
            type = context.getString(R.string.speed_camera),
            sender = classifySender(event.sender),
            description = description,
            location = event.location,
            road = event.road,
            lastSeenDate = context.getString(R.string.picker_last_seen, DateFormats.dateTimeFormat.format(event.getLastSeenDate())),
            speed = speed,
            latitude = event.getCoordinates().latitude,
            longitude = event.getCoordinates().longitude,
            iconBigRes = getSpeedIcons(speed),
        )
    }

    fun mapParking(meldung: Meldung): ParkingItem {
        // Only the exact text "Parkplatz mit Dach" counts as roofed, so any other value, including
        // null, is treated as parking without a roof.
        val parkingType =
            if (meldung.type == "Parkplatz mit Dach") ParkingType.PARKING_WITH_ROOF
            else ParkingType.PARKING_NO_ROOF

        val typeString = when (parkingType) {
            ParkingType.PARKING_WITH_ROOF -> context.getString(R.string.marker_type_parking)
            ParkingType.PARKING_NO_ROOF -> context.getString(R.string.marker_type_parking_no_roof)
        }
        val typeIcon = when (parkingType) {
            ParkingType.PARKING_WITH_ROOF -> R.drawable.ic_symbol_parking
            ParkingType.PARKING_NO_ROOF -> R.drawable.ic_symbol_parking_noroof
        }

        // Maps the numeric status codes 1, 2 and 3 to FULL, ALMOST_FULL and FREE. Any other value,
        // such as 0, gives NONE.
        val parkingStatus =
            when (meldung.parkingStatus) {
                1 -> ParkingStatus.FULL
                2 -> ParkingStatus.ALMOST_FULL
                3 -> ParkingStatus.FREE
                else -> ParkingStatus.NONE
            }

        // Uses the same +1000 id offset as mapReport.
        return ParkingItem(
            id = meldung.id + 1000L,
            title = "${meldung.name}, ${meldung.city}",
            typeString = typeString,
            typeIcon = typeIcon,
            infoText = buildBlockText(meldung),
            sender = SenderKind.UNKNOWN,
            description = meldung.name,
            location = meldung.city,
            parkingType = parkingType,
            status = parkingStatus,
            freeParking = meldung.frei,
            maxParking = meldung.kap,
            parkingText = meldung.getParkingStatusString(),
            latitude = meldung.getLatitude(),
            longitude = meldung.getLongitude(),
            iconBigRes = getParkingIcons(parkingType,parkingStatus),
        )
    }

    /**
     * The colour of the pair follows the status: FULL gives red, ALMOST_FULL gives yellow, and
     * FREE and NONE both fall through to the green pair.
     */
    private fun getParkingIcons(parkingType: ParkingType, parkingStatus: ParkingStatus) = when (parkingType) {
        ParkingType.PARKING_WITH_ROOF -> when(parkingStatus) {
            ParkingStatus.FULL -> IconPair(R.drawable.ic_parking_roof_red, R.drawable.ic_marker_parking_roof_red)
            ParkingStatus.ALMOST_FULL -> IconPair(R.drawable.ic_parking_roof_yellow,R.drawable.ic_marker_parking_roof_yellow)
            else -> IconPair(R.drawable.ic_parking_roof_green,R.drawable.ic_marker_parking_roof)
        }
        ParkingType.PARKING_NO_ROOF -> when(parkingStatus) {
            ParkingStatus.FULL -> IconPair(R.drawable.ic_parking_noroof_red, R.drawable.ic_marker_parking_noroof_red)
            ParkingStatus.ALMOST_FULL -> IconPair(R.drawable.ic_parking_noroof_yellow,R.drawable.ic_marker_parking_noroof_yellow)
            else -> IconPair(R.drawable.ic_parking_noroof_green,R.drawable.ic_marker_parking_noroof)
        }
    }

    /**
     * Builds the multi-line info text: a header line, then street with optional house number, then
     * "zipcode city", then an optional house number description. A blank line follows, then
     * working time, then optional fees with an extra blank line, then an optional description. A
     * final blank line comes before the closing hint.
     */
    private fun buildBlockText(meldung: Meldung): String {
        val address = StringBuilder()
        address.append(context.getString(R.string.picker_address))
        address.append('\n')
        address.append(meldung.street)
        // The house number is skipped when null or blank, so no stray space is left after the
        // street.
        if (!meldung.house_no.isNullOrBlank()) {
            address.append(" ")
            address.append(meldung.house_no)
        }
        address.append(", ")
        address.append(meldung.zipcode)
        address.append(" ")
        address.append(meldung.city)
        address.append('\n')
        if (!meldung.houseno_description.isNullOrBlank()) {
            address.append(meldung.houseno_description)
            address.append('\n')
        }
        address.append('\n')
        address.append(meldung.working_time)
        address.append('\n')
        if (!meldung.fees.isNullOrBlank()) {
            address.append(context.getString(R.string.picker_fees))
            address.append(meldung.fees)
            address.append('\n')
            address.append('\n')
        }
        if (!meldung.parking_description.isNullOrBlank()) {
            address.append(context.getString(R.string.picker_description))
            address.append(meldung.parking_description)
            address.append('\n')
        }
        address.append('\n')
        // Only records whose city is exactly "Bielefeld" get the last-seen hint; every other city
        // gets the bottom-lines hint.
        val hint =
            if (meldung.city == "Bielefeld") context.getString(R.string.hint_last_seen)
            else context.getString(R.string.hint_bottom_lines)
        address.append(hint)
        return address.toString()
    }

    /**
     * Matches case-insensitively by upper-casing both sides with Locale.ROOT, so the result does
     * not depend on the device locale. The ß in "Straßenglätte" upper-cases to "SS", but the Ä
     * stays, so it differs from "STRASSENGLAETTE" and needs its own entry. "Blitzer" uses
     * getSpeedIcons with its default speed of 0, which gives the generic speed pair. Unknown types
     * give the default drawable for both parts of the pair.
     */
    private fun getTypeIcons(type: String): IconPair =
        when (type.uppercase(java.util.Locale.ROOT)) {
            "bau".uppercase(java.util.Locale.ROOT) ->
                IconPair(R.drawable.ic_traffic_warn_b,R.drawable.ic_traffic_type_warn)
            "Baustelle".uppercase(java.util.Locale.ROOT) ->
                IconPair(R.drawable.ic_traffic_warn_b,R.drawable.ic_traffic_type_warn)
            "Blitzer".uppercase(java.util.Locale.ROOT) ->
                getSpeedIcons()
            "gefahr".uppercase(java.util.Locale.ROOT) ->
                IconPair(R.drawable.ic_traffic_info_b,R.drawable.ic_traffic_type_info)
            "gesperrt".uppercase(java.util.Locale.ROOT) ->
                IconPair(R.drawable.ic_traffic_stop_b,R.drawable.ic_traffic_type_stop)
            "Nebel".uppercase(java.util.Locale.ROOT) ->
                IconPair(R.drawable.ic_traffic_fog_b,R.drawable.ic_traffic_type_disability)
            "stau".uppercase(java.util.Locale.ROOT) ->
                IconPair(R.drawable.ic_traffic_jam_b,R.drawable.ic_traffic_type_car_2)
            "glaette".uppercase(java.util.Locale.ROOT), "Strassenglaette".uppercase(java.util.Locale.ROOT), "Straßenglätte".uppercase(
                java.util.Locale.ROOT
            ) -> IconPair(R.drawable.ic_traffic_weather_b,R.drawable.ic_traffic_type_data_2)
            "unfall".uppercase(java.util.Locale.ROOT) ->
                IconPair(R.drawable.ic_traffic_crash_b,R.drawable.ic_traffic_type_accident)
            "verschiedenes".uppercase(java.util.Locale.ROOT) ->
                IconPair(R.drawable.ic_traffic_info_b,R.drawable.ic_traffic_type_info)
            "Parkplatz mit Dach".uppercase(java.util.Locale.ROOT) ->
                IconPair(R.drawable.ic_parking_roof_green,R.drawable.ic_marker_parking_roof)
            "Parken ohne Dach".uppercase(java.util.Locale.ROOT) ->
                IconPair(R.drawable.ic_parking_noroof_green,R.drawable.ic_marker_parking_noroof)
            else -> IconPair(R.drawable.ic_traffic_default, R.drawable.ic_traffic_default)
        }

    /**
     * Only 30, 50, 60, 70, 80 and 100 have their own marker, so a speed of 40 gets the generic
     * speed marker.
     */
    private fun getSpeedIcon(speed: Int): Int =
        when (speed) {
            30 -> R.drawable.ic_marker_speed30
            100 -> R.drawable.ic_marker_speed100
            50 -> R.drawable.ic_marker_speed50
            60 -> R.drawable.ic_marker_speed60
            70 -> R.drawable.ic_marker_speed70
            80 -> R.drawable.ic_marker_speed80
            else -> R.drawable.ic_marker_speed
        }

    /**
     * The first element of the pair is the same for every speed, and only the second changes. A
     * null, the default 0, or any unlisted speed gives the generic speed drawable.
     */
    private fun getSpeedIcons(speed: Int? = 0): IconPair =
        when (speed) {
            30 -> IconPair(R.drawable.ic_traffic_type_speed_b,R.drawable.ic_traffic_type_speed30)
            100 -> IconPair(R.drawable.ic_traffic_type_speed_b, R.drawable.ic_traffic_type_speed100)
            50 -> IconPair(R.drawable.ic_traffic_type_speed_b, R.drawable.ic_traffic_type_speed50)
            60 -> IconPair(R.drawable.ic_traffic_type_speed_b, R.drawable.ic_traffic_type_speed60)
            70 -> IconPair(R.drawable.ic_traffic_type_speed_b, R.drawable.ic_traffic_type_speed70)
            80 -> IconPair(R.drawable.ic_traffic_type_speed_b, R.drawable.ic_traffic_type_speed80)
            else -> IconPair(R.drawable.ic_traffic_type_speed_b, R.drawable.ic_traffic_type_speed)
        }

    /**
     * Uses the same case-insensitive matching as getTypeIcons, but returns a single marker id. An
     * unknown type returns 0, which Android never assigns as a resource id.
     */
    private fun getTypeIcon(type: String): Int = when (type.uppercase(java.util.Locale.ROOT)) {
        "bau".uppercase(java.util.Locale.ROOT) -> R.drawable.ic_marker_warn
        "Baustelle".uppercase(java.util.Locale.ROOT) -> R.drawable.ic_marker_warn
        "Blitzer".uppercase(java.util.Locale.ROOT) -> R.drawable.ic_marker_speed
        "gefahr".uppercase(java.util.Locale.ROOT) -> R.drawable.ic_marker_info
        "gesperrt".uppercase(java.util.Locale.ROOT) -> R.drawable.ic_marker_stop
        "Nebel".uppercase(java.util.Locale.ROOT) -> R.drawable.ic_marker_fog
        "stau".uppercase(java.util.Locale.ROOT) -> R.drawable.ic_marker_stau
        "verschiedenes".uppercase(java.util.Locale.ROOT) -> R.drawable.ic_marker_info
        "glaette".uppercase(java.util.Locale.ROOT), "Strassenglaette".uppercase(java.util.Locale.ROOT), "Straßenglätte".uppercase(
            java.util.Locale.ROOT
        ) -> R.drawable.ic_marker_slippery
        "unfall".uppercase(java.util.Locale.ROOT) -> R.drawable.ic_marker_crash
        "Parkplatz mit Dach".uppercase(java.util.Locale.ROOT) ->
            R.drawable.ic_symbol_parking
        "Parken ohne Dach".uppercase(java.util.Locale.ROOT) ->
            R.drawable.ic_symbol_parking_noroof
        else -> 0
    }

    /**
     * typeString is the type text with only its first character upper-cased, so "stau" shows as
     * "Stau". The raw type is kept in type and drives both icon lookups.
     */
    fun mapReport(meldung: Meldung): ReportItem {
        return ReportItem(
            id = meldung.id + 1000L,
            title = "${meldung.getRoad()}: ${meldung.getDirection()}",
            typeString = meldung.getType().replaceFirstChar { it.uppercaseChar() },
            typeIcon = getTypeIcon(meldung.getType()),
            type = meldung.getType(),
            sender = SenderKind.UNKNOWN,
            description = meldung.getDirection(),
            road = meldung.getRoad(),
            text = meldung.getText(),
            latitude = meldung.getLatitude(),
            longitude = meldung.getLongitude(),
            iconBigRes = getTypeIcons(meldung.getType())
        )
    }

    /**
     * Groups by a Boolean key that is true only for the two parking type texts. Each group keeps
     * its input order.
     */
    fun mapMeldungs(items: List<Meldung>): List<TrafficSpot> {
        val splittedItems = items.groupBy { item ->
            (item.getType() == "Parkplatz mit Dach" || item.getType() == "Parken ohne Dach")
        }

        // groupBy leaves out a key that has no items, so orEmpty gives an empty list when there
        // are no parking or no report records.
        val parkingItems = splittedItems[true].orEmpty().map { mapParking(it) }
        val reportItems = splittedItems[false].orEmpty().map { mapReport(it) }

        // Parking items always come before reports, so the input [report A, parking B, report C]
        // gives [B, A, C].
        return parkingItems + reportItems
    }
}
