/*
 * Lays out the main tabs as a full-size row of equally wide, centred cells. The caller owns which
 * tab is current: a tap only reports the tab through onSelect, and the highlight moves only when
 * the caller passes the new current tab back.
 */
package app.view.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import kotlinx.collections.immutable.ImmutableList
import navigation.MainTab
import theme.DefaultTextColor
import theme.SelectedTextColor

/** The tab bar: one label per tab, the current one highlighted; a tap selects a tab. */
@Composable
fun NavBarContent(tabs: ImmutableList<MainTab>, onSelect: (MainTab) -> Unit, current: MainTab) = Row(Modifier.fillMaxSize()) {
    tabs.forEach { tab ->
        Box(Modifier.weight(1f).fillMaxSize().clickable { onSelect(tab) }, contentAlignment = Alignment.Center) {
            // current is matched with ==, so if it is not in tabs, no label is bold or
            // highlighted.
            Text(
                stringResource(tab.label()),
                color = if (tab == current) SelectedTextColor else DefaultTextColor,
                fontWeight = if (tab == current) FontWeight.Bold else FontWeight.Normal,
            )
        }
    }
}
