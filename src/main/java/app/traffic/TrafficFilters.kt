/*
 * Draws a horizontal row of pill-shaped toggle chips for the traffic and camera filters, plus a
 * parking filter when one is available. TrafficFilters reads each flag from the selection and
 * passes it to TrafficFilterItem, which uses that flag to choose the colors, icon and opacity. No
 * state changes here. Each chip only calls onToggleFilter with its FilterType, so the caller must
 * update the selection and recompose before the chip's look changes.
 */
package app.traffic

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.R
import theme.IconColors

/**
 * The height of the filter row.
 */
val FilterRowHeight = 70.dp

/**
 * The opt-in is needed because the Material Card overload that takes onClick is marked
 * experimental.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun TrafficFilterItem(
    modifier: Modifier = Modifier,
    @StringRes textRes: Int,
    @DrawableRes selectedIconRes: Int,
    @DrawableRes unselectedIconRes: Int,
    selected: Boolean,
    onFilterClicked: () -> Unit,
) {
    // An 18dp corner radius on a 36dp-high card rounds each end into a full half circle, giving a
    // pill shape.
    val roundShape = RoundedCornerShape(18.dp)
    // The same alpha is applied to the background, content color and border, so an unselected chip
    // is both grey and drawn at 90% opacity.
    val alpha = if (selected) 1.0f else 0.9f

    // The width wraps the icon plus the label, while the height stays fixed at 36dp so every chip
    // lines up inside the row.
    Card(
        onClick = onFilterClicked,
        modifier = modifier
            .wrapContentWidth()
            .height(36.dp),
        shape = roundShape,
        backgroundColor = (if (selected) {
            MaterialTheme.colors.primary
        } else {
            IconColors.unselected()
        }).copy(alpha = alpha),
        contentColor = (if (selected) {
            MaterialTheme.colors.onPrimary
        } else {
            Color.Black
        }).copy(alpha = alpha),
        border = BorderStroke(1.dp, IconColors.unselected().copy(alpha = alpha)),
        elevation = 3.dp
    ) {
        Row(
            modifier = Modifier
                .fillMaxHeight()
                .wrapContentWidth()
                .padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // contentDescription is null because the text label beside the icon already names the
            // filter.
            Icon(
                painter = painterResource(
                    if (selected) {
                        selectedIconRes
                    } else {
                        unselectedIconRes
                    }
                ),
                contentDescription = null,
                modifier = Modifier.size(24.dp)
            )

            // A long label stays on one line and is cut off with an ellipsis, so the chip keeps
            // its fixed height.
            Text(
                text = stringResource(textRes),
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1
            )
        }
    }
}

@Composable
fun TrafficFilters(
    modifier: Modifier = Modifier,
    selectedFilters: TrafficFilterSelection,
    onToggleFilter: (FilterType) -> Unit,
) {
    // Inside the 70dp row, each centered 36dp chip leaves 17dp above and below, since (70 - 36) /
    // 2 = 17.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(FilterRowHeight)
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        TrafficFilterItem(
            textRes = R.string.traffic,
            selectedIconRes = R.drawable.traffic_selected,
            unselectedIconRes = R.drawable.traffic_unselected,
            selected = selectedFilters.traffic,
            onFilterClicked = {
                onToggleFilter(FilterType.TRAFFIC)
            }
        )

        // A 10dp gap separates neighboring chips.
        Spacer(modifier = Modifier.width(10.dp))

        TrafficFilterItem(
            textRes = R.string.camera,
            selectedIconRes = R.drawable.icon_camera,
            unselectedIconRes = R.drawable.icon_camera_unselected,
            selected = selectedFilters.camera,
            onFilterClicked = {
                onToggleFilter(FilterType.CAMERA)
            }
        )
        // The parking spacer and chip are emitted together only when hasParking is true, so no
        // stray gap is left after the camera chip when parking is absent.
        if (selectedFilters.hasParking) {
            Spacer(modifier = Modifier.width(10.dp))

            TrafficFilterItem(
                textRes = R.string.parking,
                selectedIconRes = R.drawable.icon_parking,
                unselectedIconRes = R.drawable.icon_parking_unselected,
                selected = selectedFilters.parking,
                onFilterClicked = {
                    onToggleFilter(FilterType.PARKING)
                }
            )
        }
    }
}
