/*
 * Binds TrafficViewModel to app.traffic.TrafficScreen by reading its state and routing the
 * screen's events to view model methods. Starting the report activity and opening system settings
 * are handled here instead, because they need the context. Map and list events flow down to the
 * screen and are acknowledged back through the processed callbacks.
 */
package traffic

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.material.BottomSheetState
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.core.content.ContextCompat
import app.consent.UsercentricsHelper
import app.traffic.TrafficTab
import app.traffic.TrafficViewModel
import de.telbevex.android.app2.view.traffic.report.ReportTrafficActivity

/** Which of the traffic tab's sub-tabs shows. */
typealias TrafficDisplayMode = TrafficTab

/**
 * The traffic tab as MainActivity shows it: the view model's state into app.traffic.TrafficScreen,
 * the screen's events back. Back closes the detail sheet first.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun TrafficScreen(bottomPadding: Dp, sheetPadding: Dp, bottomSheetState: BottomSheetState, viewModel: TrafficViewModel) {
    // Read during composition so the report and settings callbacks can start activities.
    val context = LocalContext.current
    // The handler consumes Back only while the sheet is expanded, and then it clears the
    // selection. While the sheet is collapsed, Back passes on to other handlers.
    BackHandler(enabled = bottomSheetState.isExpanded) { viewModel.setSelectedItem(null) }
    // The map is allowed only when the consent status is exactly APPROVED; any other status keeps
    // it hidden. Both the first opening of the map and the locate button call locateMe. The
    // settings callback checks the permission at tap time, so a permission granted since the last
    // composition already counts.
    app.traffic.TrafficScreen(
        bottomPadding = bottomPadding,
        botBarPadding = sheetPadding,
        selectedTab = viewModel.displayMode,
        isLocationEnabled = viewModel.options.isEnabled,
        isFilterExpanded = viewModel.isFilterExpanded,
        permissionState = viewModel.options.state,
        selectedFilters = viewModel.filters,
        isMapAllowed = UsercentricsHelper.getConsentStatus() == UsercentricsHelper.ConsentStatus.APPROVED,
        onChangeTab = viewModel::selectTab,
        onToggleFilter = viewModel::toggleFilter,
        sortingTypes = viewModel.sortingTypes,
        selectedSortingType = viewModel.sortingType,
        onSortingTypeChange = viewModel::selectSorting,
        trafficItems = viewModel.items,
        lastUpdated = viewModel.lastUpdated,
        onItemClicked = viewModel::setSelectedItem,
        onNoItemClicked = { viewModel.setSelectedItem(null) },
        isRefreshing = viewModel.isRefreshing,
        onDataRefreshRequested = viewModel::refresh,
        onReportTraffic = { context.startActivity(Intent(context, ReportTrafficActivity::class.java)) },
        onMapFirstOpen = viewModel::locateMe,
        onLocateMe = viewModel::locateMe,
        mapEvent = viewModel.mapEvent,
        listEvent = viewModel.listEvent,
        onMapEventProcessed = viewModel::onMapEventProcessed,
        onListEventProcessed = viewModel::onListEventProcessed,
        onGoToLocationSettings = {
            // without the permission the app's system settings, else the location service's
            val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
            context.startActivity(
                if (granted) Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                else Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
            )
        },
        onGoToListView = { viewModel.selectTab(TrafficTab.List) },
    )
}
