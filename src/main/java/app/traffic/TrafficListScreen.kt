/*
 * Lays out the traffic list from state and callbacks passed in by its caller, keeping only the
 * filter panel's visibility and the scroll position itself. A single header item holds the sorting
 * spinner, data time, filters, location notice and empty message, so it scrolls with the rows and
 * takes lazy index 0. Scroll commands arrive as a ListEvent, run in an effect, and are reported
 * back through onListEventProcessed so the caller can clear them. Pull-to-refresh, the indicator
 * and the report button share the outer Box.
 */
package app.traffic

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.Divider
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.Spinner
import de.telbevex.android.app2.R
import de.telbevex.android.app2.view.traffic.map.LocationTrafficToast
import de.telbevex.android.app2.view.traffic.map.ReportTrafficFloatingButton
import java.util.Date
import kotlinx.collections.immutable.ImmutableList

/**
 * The traffic list: sorting, the time of the data and the filters (shown by the filter button) on
 * top, then a row for each spot. Pulling down reloads; the report button sits at the bottom end.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun TrafficListScreen(
    bottomPadding: Dp,
    botBarPadding: Dp,
    selectedFilters: TrafficFilterSelection,
    isFilterExpanded: Boolean,
    permissionState: LocationToastState,
    onToggleFilter: (FilterType) -> Unit,
    sortingTypes: List<SortingType>,
    selectedSortingType: SortingType?,
    onSortingTypeChange: (SortingType) -> Unit,
    trafficItems: ImmutableList<TrafficItem>,
    lastUpdated: Long?,
    isRefreshing: Boolean,
    onDataRefreshRequested: () -> Unit,
    onGoToLocationSettings: () -> Unit,
    onItemClicked: (TrafficSpot) -> Unit,
    onReportTraffic: () -> Unit,
    listEvent: ListEvent?,
    onListEventProcessed: (ListEvent) -> Unit,
) {
    val context = LocalContext.current
    val listState = rememberLazyListState()
    // Seeded from isFilterExpanded only on first composition, since remember has no key; later
    // changes to that argument do not reset it.
    var filtersShown by remember { mutableStateOf(isFilterExpanded) }
    // Keyed on the event, so each new event object restarts the effect and cancels a scroll still
    // running for the previous one.
    LaunchedEffect(listEvent) {
        (listEvent as? ListEvent.ScrollTo)?.let { event ->
            // the header is the first item
            val index = trafficItems.indexOfFirst { it is TrafficItem.Spot && it.spot.id == event.spotId }
            // A spot at index 2 of trafficItems sits at lazy index 3; an unknown id gives -1 and
            // no scroll.
            if (index >= 0) listState.animateScrollToItem(index + 1)
            // Reached after the scroll animation finishes, or at once when the spot was not found,
            // so a missing spot does not leave the event pending.
            onListEventProcessed(event)
        }
    }
    // Pulling past the threshold calls onDataRefreshRequested; the indicator stays visible while
    // isRefreshing is true.
    val refreshState = rememberPullRefreshState(isRefreshing, onDataRefreshRequested)
    val bottom = bottomPadding + botBarPadding
    Box(Modifier.fillMaxSize().pullRefresh(refreshState)) {
        // The bottom padding adds 80 dp beyond the bars, the band in which the report button sits
        // at bottom + 15 dp.
        LazyColumn(state = listState, contentPadding = PaddingValues(bottom = bottom + 80.dp)) {
            item {
                Row(Modifier.fillMaxWidth().padding(start = 10.dp, top = 15.dp), verticalAlignment = Alignment.CenterVertically) {
                    Spinner(
                        modifier = Modifier.weight(1f),
                        dataList = sortingTypes,
                        selectedItem = selectedSortingType,
                        label = stringResource(R.string.sort_by),
                        itemText = { context.getString(it.label) },
                        onItemSelected = onSortingTypeChange,
                    )
                    // The time appears only once data has been loaded; while lastUpdated is null
                    // the row holds just the spinner and the filter button.
                    lastUpdated?.let {
                        Text(stringResource(R.string.last_updated, DateFormats.timeFormat.format(Date(it))), Modifier.padding(start = 10.dp), fontSize = 12.sp)
                    }
                    // Only shows or hides the panel; the selection itself changes through
                    // onToggleFilter.
                    IconButton(onClick = { filtersShown = !filtersShown }) {
                        Icon(Icons.Default.FilterList, stringResource(R.string.filter))
                    }
                }
                AnimatedVisibility(filtersShown) {
                    TrafficFilters(selectedFilters = selectedFilters, onToggleFilter = onToggleFilter)
                }
                LocationTrafficToast(permissionState, onGoToLocationSettings)
                // Hidden during a refresh, so an empty list while loading shows only the pull
                // indicator.
                if (trafficItems.isEmpty() && !isRefreshing) {
                    Text(stringResource(R.string.no_traffic_items), Modifier.padding(20.dp))
                }
            }
            // Rows are keyed by spot id so their state follows the spot when sorting or filtering
            // reorders the list; two spots with the same id would break the lazy list.
            items(trafficItems, key = { item -> when (item) { is TrafficItem.Spot -> item.spot.id } }) { item ->
                when (item) {
                    is TrafficItem.Spot -> TrafficListItem(
                        item = item.spot,
                        selected = false,
                        showDistance = permissionState == LocationToastState.NOT_NEEDED,
                        onClick = { onItemClicked(item.spot) },
                    )
                }
                Divider()
            }
        }
        // Drawn after the list so it overlays the top of the rows.
        PullRefreshIndicator(isRefreshing, refreshState, Modifier.align(Alignment.TopCenter))
        ReportTrafficFloatingButton(Modifier.align(Alignment.BottomEnd).padding(end = 20.dp, bottom = bottom + 15.dp), onReportTraffic)
    }
}
