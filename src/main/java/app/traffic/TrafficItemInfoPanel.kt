/*
 * Shows a fixed-height detail panel for one TrafficSpot: a scrollable column holds a title row and
 * a body chosen by the spot's concrete type (event, parking or report), while two circular buttons
 * float over it at the top and bottom right corners. TrafficItemInfoPanel builds the heading with
 * titleText and, for parking spots, calls ParkingAvailability and ParkingInfoBlock, with
 * ParkingAvailabilityText drawing the colored status line. Both effects are keyed on item, so
 * screen tracking and the scroll reset run again only when the spot changes.
 */
package app.traffic

import android.text.util.Linkify
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.R
import theme.IconColors
import app.settings.NativeText
import app.tracking.ScreenTracker
import kotlinx.collections.immutable.toImmutableList

/**
 * Picks label and color from the parking status; for example FULL yields the parking_full string
 * in the parkingFull color. NONE draws nothing, so only the 5 dp spacer below separates the title
 * from the info block.
 */
@Composable
private fun ParkingAvailability(p: ParkingItem){
	when(p.status){
		ParkingStatus.FULL -> ParkingAvailabilityText(stringResource(R.string.parking_full), p.getAvailabilityInfo(), IconColors.parkingFull())
		ParkingStatus.ALMOST_FULL -> ParkingAvailabilityText(stringResource(R.string.parking_almostFull), p.getAvailabilityInfo(), IconColors.parkingAlmostFull())
		ParkingStatus.FREE -> ParkingAvailabilityText(stringResource(R.string.parking_free), p.getAvailabilityInfo(), IconColors.parkingFree())
		ParkingStatus.NONE -> {}
	}
}


/**
 * Joins label and availability text with one space into a single bold 15 sp line in the given
 * status color.
 */
@Composable
private fun ParkingAvailabilityText(label : String, availabilityInfo: String, color: Color){
	val text = label + " " + availabilityInfo
	Text(
		text = text,
		color = color,
		fontSize = 15.sp,
		fontWeight = FontWeight.Bold
	)
}

/**
 * Hands the parking info text to NativeText and asks it to linkify map addresses and web URLs.
 */
@Composable
private fun ParkingInfoBlock(p: ParkingItem){
	NativeText(text = p.infoText, linkify = listOf(Linkify.MAP_ADDRESSES, Linkify.WEB_URLS).toImmutableList(), fontSize = 15.sp)
}

/**
 * showMap decides the bottom button's arrow, label and target, while showList only decides whether
 * the title carries the distance. panelHeight fixes the outer box, so longer content scrolls
 * inside it instead of growing the panel.
 */
@Composable
fun TrafficItemInfoPanel(
	item: TrafficSpot,
	panelHeight: Dp,
	showMap: Boolean,
	showList: Boolean,
	onNavigateToMap: () -> Unit,
	onNavigateToList: () -> Unit,
	onClose: () -> Unit
){
	// Once for each spot shown, not on every recomposition.
	LaunchedEffect(item) { ScreenTracker.TrackScreen("Verkehr-Detail") }
	// Get the scroll state of the panel
	val scrollState = androidx.compose.foundation.rememberScrollState()
	// Scroll to top when item changes
	LaunchedEffect(item) {
		scrollState.animateScrollTo(0)
	}
	// The column fills this box and the two IconButtons are its siblings, so the buttons stay in
	// their corners while the column scrolls underneath.
	Box(modifier = Modifier.height(panelHeight)) {
		Column(
			modifier = Modifier
				.fillMaxWidth()
				.fillMaxHeight()
				.verticalScroll(scrollState)
				.padding(start = 10.dp, end = 10.dp)
		) {
			Row(modifier = Modifier.fillMaxWidth().wrapContentHeight()) {
				// The distance is appended only when showList is true.
				Text(
					titleText(item.title, showList, item.distance),
					modifier = Modifier
						.weight(1f)
						.padding(top = 10.dp, end = 0.dp),
					fontWeight = FontWeight.Bold,
					overflow = TextOverflow.Ellipsis,
					maxLines = 2,
					style = MaterialTheme.typography.h6
				)
				// Reserves 40 dp at the end of the title row so the close button aligned to the
				// box's top end does not cover the title.
				Spacer(modifier = Modifier.width(40.dp))
			}
			Spacer(modifier = Modifier.height(10.dp))

			// Any TrafficSpot that is none of these three types gets no body, only the title and
			// spacers.
			when(item){
				is EventItem -> {
					Text(text = item.subtitle, fontSize = 15.sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 2)
					Spacer(modifier = Modifier.height(5.dp))
					Text(text = item.typeString, fontSize = 15.sp)
					Spacer(modifier = Modifier.height(30.dp))
					Spacer(modifier = Modifier.weight(1f))
					// Only events show the last-seen date; reports stop after the type text.
					Text(text = item.lastSeenDate, fontSize = 15.sp)
				}
				is ParkingItem -> {
					ParkingAvailability(item)
					Spacer(modifier = Modifier.height(5.dp))
					ParkingInfoBlock(item)
					Spacer(modifier = Modifier.height(20.dp))
				}
				is ReportItem -> {
					Text(text = item.subtitle, fontSize = 15.sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 2)
					Spacer(modifier = Modifier.height(5.dp))
					Text(text = item.typeString, fontSize = 15.sp)
					Spacer(modifier = Modifier.height(30.dp))
				}
			}

			Spacer(modifier = Modifier.height(15.dp))
		}
		IconButton(
			onClick = onClose,
			modifier = Modifier
				.align(Alignment.TopEnd)
				.background(IconColors.buttonBackground().copy(alpha = 0.7f), CircleShape),
		) {
			Icon(imageVector = Icons.Filled.Close, contentDescription = null)
		}
		// With showMap true the arrow points down, is labelled close and calls onNavigateToList;
		// otherwise it points up, is labelled open and calls onNavigateToMap.
		IconButton(
			onClick = if (showMap) onNavigateToList else onNavigateToMap,
			modifier = Modifier
				.align(Alignment.BottomEnd)
				.padding(end = 3.dp, bottom = 3.dp)
				.background(IconColors.buttonBackground().copy(alpha = 0.7f), CircleShape),
		) {
			Icon(
				painter = painterResource(if(showMap) R.drawable.twotone_arrow_drop_down_24 else R.drawable.twotone_arrow_drop_up_24),
				contentDescription = stringResource(if(showMap) R.string.close else R.string.open) ,
				modifier = Modifier.padding(5.dp),
				tint = IconColors.iconTint(),
			)
		}
	}
}

/**
 * Creates the AnnotatedString for the panel title.
 * If showDistance is true, the formatted distance follows the title; each space in it
 * is replaced by an underscore drawn in a transparent color.
 */
@Composable
private fun titleText(title: String, showDistance: Boolean, distance: Float): AnnotatedString {
	return buildAnnotatedString {
		// The two trailing spaces sit inside the title style, so the gap before the distance is 20
		// sp wide.
		pushStyle(SpanStyle(fontSize = 20.sp, fontWeight = FontWeight.Bold))
		append(title)
		append("  ")
		pop()

		if (showDistance) {
			// If formatDistance returned, say, a number and a unit separated by one space, the
			// loop yields two visible parts, each followed by a transparent underscore, the last
			// one included. The underscore fills the gap like a space but gives the text layout no
			// place to break the line.
			val splitDistance = formatDistance(distance).split(" ")
			for (part in splitDistance) {
				pushStyle(SpanStyle(color = IconColors.distanceText(), fontSize = 14.sp, fontWeight = FontWeight.Bold))
				append(part)
				pop()
				pushStyle(SpanStyle(color = Color.Transparent, fontSize = 14.sp, fontWeight = FontWeight.Bold))
				append("_")
				pop()
			}
		}
		toAnnotatedString()
	}
}
