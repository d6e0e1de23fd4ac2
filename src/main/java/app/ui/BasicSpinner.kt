/*
 * Generic dropdown list in which BasicSpinner renders each list entry as a SpinnerItem with
 * dividers between them. The entry equal to the selected item is highlighted with a color and a
 * check mark. Choosing an entry reports it first and then calls onClose. The caller holds the
 * expanded flag and resets it in onClose.
 */
package app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import theme.IconColors

@Composable
fun <ItemType> SpinnerItem(
	selected: Boolean,
   item: ItemType,
   onItemClick: (ItemType) -> Unit,
   itemText: (ItemType) -> String
) {
	val textColor = when {
		selected -> IconColors.selected
		else -> Color.Black
	}
	DropdownMenuItem(
		onClick = { onItemClick(item) },
		modifier = Modifier
			.requiredHeight(42.dp)
			.fillMaxWidth(),
	) {
		Text(
			text = itemText(item),
			modifier = Modifier
				.weight(1f),
			color = textColor,
			fontSize = 17.sp,
		)
		if (selected) {
			Icon(
				imageVector = Icons.Default.Check,
				modifier = Modifier.size(24.dp),
				contentDescription = null,
				tint = IconColors.selected,
			)
		}
	}
}

@Composable
fun <ItemType> BasicSpinner(
	modifier: Modifier = Modifier,
	dataList: List<ItemType>,
	selectedItem: ItemType? = null,
	expanded: Boolean,
	itemText: (ItemType) -> String,
	onItemSelected: (ItemType) -> Unit,
	onClose: () -> Unit
) {
	// Menu width is 80% of the screen width, e.g. a 360 dp screen gives 288 dp.
	val maxWidth = (LocalConfiguration.current.screenWidthDp * 0.8).dp
	DropdownMenu(
		expanded = expanded,
		onDismissRequest = onClose,
		modifier = modifier.width(maxWidth),
		offset = DpOffset(0.dp,20.dp)
	) {
		dataList.forEach { entry ->
			SpinnerItem(
				selected = entry == selectedItem,
				item = entry,
				onItemClick = { onItemSelected(entry); onClose() },
				itemText = itemText
			)
			// Compares entries by equality with the last element, so an earlier duplicate of the
			// last entry also gets no divider after it.
			if (entry != dataList.last()) {
				Divider(modifier = Modifier.fillMaxWidth())
			}
		}
	}
}
