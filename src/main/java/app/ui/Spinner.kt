package app.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.width
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.ButtonElevation
import androidx.compose.material.ContentAlpha
import androidx.compose.material.Divider
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.toSize
import app.theme.ArrowTintColor
import de.telbevex.android.app2.R

/**
 * A customizable Spinner Dropdown which consumes a list of items and events are being handled with the [onItemSelected] callback
 * @param dataList List<ItemType> Items for the dropdown
 * @param selectedItem ItemType? Initially selected item or preselected
 * @param elevation ButtonElevation shadow for the outline button
 * @param label String? Optional label which is rendered if no item is selected
 * @param onItemSelected Function1<@ParameterName ItemType, Unit> callback triggered when a user select a new item
 * @param itemText Function1<@ParameterName ItemType, String>  callback to map each item from the list to a string value
 */
@Composable
fun <ItemType> Spinner(
    modifier: Modifier = Modifier,
    dataList: List<ItemType>,
    selectedItem: ItemType? = null,
    label: String? = null,
    enabled: Boolean = true,
    elevation: ButtonElevation? = null,
    itemText: (ItemType) -> String,
    onItemSelected: (selectedItem: ItemType) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    // Holds the button's measured size in pixels. It is refreshed on every placement
    // so the menu width follows the button. It is Size.Zero until the first layout.
    var buttonSize by remember { mutableStateOf(Size.Zero) }
    // Animates between 1 and -1 and feeds the icon's vertical scale. Halfway through, the scale
    // passes 0, so the arrow briefly collapses to a line.
    val arrowScaleY by animateFloatAsState(targetValue = if (expanded) -1f else 1f)
    // The shown text always comes from the caller's selectedItem. Picking an entry does not change
    // it here, so the caller must pass the new item back.
    val selectedTextValue = selectedItem?.let { itemText(it) }

    val labelText = label ?: stringResource(id = R.string.choose)

    Box(modifier) {
        OutlinedButton(
            onClick = { expanded = true },
            modifier = Modifier
                .fillMaxWidth()
                .requiredHeight(60.dp)
                .onGloballyPositioned { coordinates ->
                    buttonSize = coordinates.size.toSize()
                },
            enabled = enabled,
            elevation = elevation,
            border = BorderStroke(
                width = 1.dp,
                color = MaterialTheme.colors.onSurface.copy(alpha = ContentAlpha.disabled)
            ),
            colors = ButtonDefaults.outlinedButtonColors(
                backgroundColor = MaterialTheme.colors.surface,
                contentColor = MaterialTheme.colors.primary,
                disabledContentColor = MaterialTheme.colors.primary.copy(alpha = ContentAlpha.disabled)
            )
        ) {
            Text(
                text = selectedTextValue ?: labelText,
                Modifier.weight(1f),
                color = if (selectedItem != null) Color.Black.copy(alpha = LocalContentAlpha.current) else Color.Black.copy(
                    alpha = ContentAlpha.medium

                ),
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.body1
            )

            Spacer(modifier = Modifier.width(4.dp))
            // Flips the arrow vertically while the menu is open
            Icon(
                painter = painterResource(id = R.drawable.ic_arrow_drop_down),
                contentDescription = null,
                modifier = Modifier.scale(1f, arrowScaleY),
                tint = ArrowTintColor.copy(alpha = LocalContentAlpha.current)
            )
            Spacer(modifier = Modifier.width(4.dp))
        }

        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = Modifier
                .width(with(LocalDensity.current) { buttonSize.width.toDp() })
        ) {
            dataList.forEach { item ->
                SpinnerItem(
                    selected = item == selectedItem,
                    item = item,
                    onItemClick = {
                        onItemSelected(item)
                        expanded = false
                    }, itemText = itemText
                )
                // A divider goes only between rows. Any earlier item equal to the last one also
                // gets none. An empty list never reaches this line.
                if (item != dataList.last()) {
                    Divider(Modifier.fillMaxWidth())
                }
            }
        }
    }
}

val coolingOptions: ArrayList<String> = arrayListOf("K\u00fchlung aus", "K\u00fchlung an Diesel", "K\u00fchlung an Strom")
