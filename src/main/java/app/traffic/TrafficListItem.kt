/*
 * Draws one row of a traffic list for a TrafficSpot: a tinted icon, a one-line label with an
 * optional distance after it, and a second line whose content depends on whether the item is a
 * ParkingItem, ReportItem or EventItem. DistanceText and formatDistance turn the distance into
 * text, using kilometres with one decimal or whole metres. The builders at the end fill sample
 * Meldung and Event objects and convert them with TrafficItemMapper. They read the Compose
 * context, so they can only run during composition.
 */
package app.traffic

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.telbevex.android.app.R
import de.telbevex.android.app.model.Coordinates
import de.telbevex.android.app.model.Event
import de.telbevex.android.app.model.Meldung
import java.util.Date
import kotlin.math.roundToInt
import theme.IconColors

@Composable
fun TrafficListItem(
    modifier: Modifier = Modifier,
    item: TrafficSpot,
    selected: Boolean,
    showDistance: Boolean = true,
    onClick: () -> Unit
) {
    // The selected row's icon takes the primary colour; unselected rows use Color.Gray.
    val iconColor = if (selected) {
        IconColors.primary()
    } else {
        Color.Gray
    }

    // Every row has a fixed 60.dp height. clickable is applied before padding, so taps on the
    // padded edges also trigger onClick.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(60.dp)
            .clickable(onClick = onClick)
            .padding(
                start = 5.dp,
                end = 20.dp
            ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier
                .fillMaxHeight()
                .padding(10.dp)
        ) {
            // item.icon is passed to painterResource, so it must be a drawable resource id. The
            // null description leaves the icon out of accessibility; the label text carries the
            // meaning.
            Icon(
                painterResource(item.icon),
                null,
                Modifier.align(Alignment.Center),
                tint = iconColor
            )
        }

        // fillMaxSize takes the width left over after the icon box, and Center arrangement
        // vertically centres the one or two text lines inside the 60.dp row.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            // Header Row with text and distance
            Row(
                modifier = Modifier.fillMaxWidth()
            ) {
                // weight(1f) means the distance text is measured first and the label gets only the
                // remaining width. A long label is therefore cut with an ellipsis instead of
                // pushing the distance off the row.
                Text(
                    text = item.label,
                    modifier = Modifier.weight(1f),
                    fontSize = 14.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                if (showDistance) {
                    // Whether anything appears is decided inside DistanceText, so showDistance =
                    // true can still leave this spot empty.
                    DistanceText(item.distance)
                }
            }

            // This when is a statement, so a TrafficSpot that matches none of the three branches
            // simply gets no second line.
            when (item) {
                is ParkingItem -> {
                    Row {
                        // Each status label ends with a trailing space so it stays separated from
                        // the description that follows. NONE adds nothing, leaving only the
                        // description.
                        when(item.status){
                            ParkingStatus.FREE -> Text("${stringResource(R.string.parking_free)} ", color = IconColors.free(), fontSize = 12.sp)
                            ParkingStatus.ALMOST_FULL ->  Text("${stringResource(R.string.parking_almost_full)} ", color = IconColors.almostFull(), fontSize = 12.sp)
                            ParkingStatus.FULL ->  Text("${stringResource(R.string.parking_full)} ", color = IconColors.primary(), fontSize = 12.sp)
                            ParkingStatus.NONE -> {}
                        }
                        // This Text has no weight, so a long status label plus description can
                        // still be cut by the Ellipsis overflow.
                        Text(item.description, fontSize = 12.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                    }
                }
                is ReportItem -> {
                    Text(
                        text = item.text,
                        fontSize = 12.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
                is EventItem -> {
                    Text(
                        text = item.name,
                        fontSize = 12.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }
        }
    }
}


@Composable
private fun DistanceText(distance: Float) {
    // The small positive threshold treats zero, negative and near-zero distances as unknown, so
    // not even the " | " separator is drawn.
    if (distance > 0.0001f) {
        val distanceText = " | ${formatDistance(distance)} ${stringResource(R.string.searchparking_distance)}"

        Text(
            text = distanceText,
            color = IconColors.grey(),
            fontSize = 12.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

fun formatDistance(distance: Float): String {
    // The value is read as kilometres. For example, 1.46f becomes 14.6, which rounds to 15, and 15
    // / 10.0 gives "1.5 km". A whole value such as 2f prints as "2.0 km". Below 1, 0.4567f becomes
    // 456.7 and rounds to "457 m". 0.9996f gives "1000 m" because the unit is chosen before
    // rounding.
    return if (distance >= 1.0f) {
        "${(distance * 10).roundToInt() / 10.0} km"
    } else {
        "${(distance * 1000).roundToInt()} m"
    }
}

@Composable
fun createTestParkingItem(id: Int = 0): ParkingItem {
    // LocalContext.current is only readable inside composition, which is why these sample builders
    // are marked @Composable.
    val context = LocalContext.current

    // The sample carries both a free count (196) and a capacity (527), so the mapper receives the
    // figures a parking row is built from.
    val meldung = Meldung().apply {
        this.id = id
        this.setType("Parkplatz mit Dach")
        setDistance(1.5215734E6f)
        name = "Königsplatz"
        street = "Alte Torgasse"
        working_time = "Montag-Freitag: 06:30 - 02:00 Uhr \n" +
                "Samstag: 06:30 - 02:00 Uhr \n" +
                "Sonntag: 10:00 - 02:00 Uhr \n"
        setEntered(Date())
        house_no = "10"
        city = "Paderborn"
        frei = 196
        kap = 527
    }

    // The mapper is created with the current context on every call, so each sample goes through
    // the same conversion path as real data.
    return TrafficItemMapper(context).mapParking(meldung)
}

@Composable
fun createTestReportItem(id: Int = 0): ReportItem {
    val context = LocalContext.current

    // The id parameter is never assigned here, unlike in the parking and speed camera builders, so
    // every report sample gets the same Meldung id.
    val meldung = Meldung().apply {
        direction = "Frankfurt - Köln"
        road = "A3"
        text = "A3 Frankfurt Richtung Köln Ausfahrt Lohmar Fahrbahnerneuerung, bis 20.12.2024 15:00 Uhr Einengung der Ausfahrt von der A3 in Richtung Köln , Restbreite 3,25 m, Einengung der Einfahrt auf die A3 in Richtung Köln , Restbreite 3,25 m"
        this.setType("gesperrt")
        latitude = 50.822305
        longitude = 7.20651
        setDistance(1.6381312E6f)
        this.dateTo = "20.12.2024"
        this.setEntered(Date())
    }

    return TrafficItemMapper(context).mapReport(meldung)
}

@Composable
fun createTestSpeedCameraItem(id: Int = 0): EventItem {
    val context = LocalContext.current

    val event = Event().apply {
        setId(id)
        setSender("DemoStation")
        // Event.setDistance is called with an Int here, while the Meldung samples pass Float
        // values.
        setDistance(10)
        // The id is part of the location string, so samples built with different ids show
        // different text.
        setLocation("Quelle($id)")
        setRoad("Carl-Severing-Straße")
        setDirection("Richtung: Bielefeld")
        setLastSeenDate(Date())
        setCoordinates(Coordinates().apply {
            setLatitude(50.0)
            setLongitude(50.0)
        })
    }

    return TrafficItemMapper(context).mapEvent(event)
}
