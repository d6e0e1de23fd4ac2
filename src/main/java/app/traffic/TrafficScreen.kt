/*
 * Builds the traffic screen: a fixed header holding an ad banner and a two-tab bar, over a
 * crossfading body that shows either the map or the list. TrafficScreen keeps almost no state of
 * its own; the tab, items, events and flags come in as parameters, and user actions go out through
 * callbacks, so the caller owns tab changes and data loading. The tab bar, its buttons and the
 * sliding indicator are all driven by TrafficTab. When the map is not allowed, the map tab shows a
 * consent prompt instead, which keeps its own switch state and records approval through
 * UsercentricsHelper.
 */
package app.traffic

import android.content.Context
import androidx.annotation.DrawableRes
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.TabPosition
import androidx.compose.material.TabRow
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.collections.immutable.ImmutableList
import kotlinx.coroutines.launch
import de.telbevex.android.app2.R
import de.telbevex.android.app2.view.traffic.map.TrafficMapScreen
import app.consent.UsercentricsHelper
import settings.SettingItemSwitch
import theme.CommonTrafficColors
import app.ui.AdBanner
import app.ui.BANNER_HEIGHT

/**
 * Inset applied to both ends of the indicator, so the bar is 20dp narrower than the tab it sits
 * under.
 */
private val indicatorPadding = 10.dp

@Composable
private fun TrafficTabButton(
    @DrawableRes iconRes: Int,
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // clickable comes before height and padding in the chain, so the whole 45dp-high area,
    // including the 15dp side padding, responds to taps.
    Row(
        modifier = modifier
            .clickable(onClick = onClick)
            .height(45.dp)
            .padding(start = 15.dp, end = 15.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the label next to it already names the tab.
        Icon(painter = painterResource(iconRes), contentDescription = null)
        Spacer(modifier = Modifier.width(10.dp))
        // Only the font weight marks the selected tab; the colour is the same whether the tab is
        // selected or not.
        Text(
            text = label,
            modifier = Modifier.wrapContentWidth(),
            color = CommonTrafficColors.onSurface,
            fontSize = 20.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        )
    }
}

@Composable
private fun TrafficTabBar(
    selectedTab: TrafficTab,
    onChangeTab: (TrafficTab) -> Unit,
) {
    // Uses the same surface colour as the header Surface in TrafficScreen, so the tab row blends
    // into the header behind it.
    val background = CommonTrafficColors.surface
    // selectedTabIndex uses the same ordinal mapping as TrafficTabIndicator, so reordering the enum
    // or the tabs moves the highlight to the wrong tab.
    TabRow(
        backgroundColor = background,
        selectedTabIndex = selectedTab.ordinal,
        indicator = { tabPositions -> TrafficTabIndicator(tabPositions, selectedTab) },
    ) {
        TrafficTabButton(
            iconRes = R.drawable.ic_home,
            label = stringResource(id = R.string.map),
            selected = selectedTab == TrafficTab.Map,
            onClick = { onChangeTab(TrafficTab.Map) },
        )
        TrafficTabButton(
            iconRes = R.drawable.ic_list,
            label = stringResource(id = R.string.list),
            selected = selectedTab == TrafficTab.List,
            onClick = { onChangeTab(TrafficTab.List) },
        )
    }
}

@Composable
private fun TrafficTabIndicator(tabPositions: List<TabPosition>, selectedTab: TrafficTab) {
    // Both positions are looked up by the enum ordinal, so TrafficTab's declaration order must
    // match the order of the TrafficTabButton children in TrafficTabBar (Map first, then List). Animating the
    // left and right edges separately lets the bar stretch and shrink while it slides.
    val indicatorLeft by animateDpAsState(tabPositions[selectedTab.ordinal].left, label = "indicatorLeft")
    // Worked example: for a tab spanning 0dp to 180dp, the bar is offset to 10dp and its width is
    // 180 − 10 − (0 + 10) = 160dp, so it ends 10dp before the right edge.
    val indicatorRight by animateDpAsState(
        tabPositions[selectedTab.ordinal].right,
        label = "indicatorRight",
    )

    Box(
        Modifier
            .fillMaxWidth()
            .wrapContentSize(Alignment.BottomStart)
            .offset(x = indicatorLeft + indicatorPadding)
            .width(indicatorRight - indicatorPadding - (indicatorLeft + indicatorPadding))
            .fillMaxWidth()
            .height(2.dp)
            .background(MaterialTheme.colors.primary),
    )
}

@Composable
private fun MapNotAllowedByUserLayout(
    consentBannerPadding: Dp,
    onGoToListView: () -> Unit,
) {
    // Local to this layout, so it starts as false again whenever the layout leaves composition and
    // comes back, for example after a tab switch or a crossfade.
    var mapEnabled by remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()
    // Read during composition because composition locals cannot be read inside the onClick lambda
    // or the launched coroutine.
    val context = LocalContext.current

    Box(modifier = Modifier.fillMaxSize()) {
        // Cropped to fill the whole area as a backdrop behind the prompt card.
        Image(
            painter = painterResource(id = R.drawable.ic_dlg_pause_64dp),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        Column(modifier = Modifier.fillMaxSize()) {
            // The spacers weighted 1 and 2 split the leftover height 1:2, so the card sits a third
            // of the way down the free space.
            Spacer(modifier = Modifier.weight(1f))
            Row(modifier = Modifier.fillMaxWidth()) {
                // The weights 1:5:1 give the card 5/7 of the width; on a 350dp screen that is
                // 50dp, 250dp, 50dp.
                Spacer(modifier = Modifier.weight(1f))
                Surface(
                    modifier = Modifier.weight(5f),
                    shape = RoundedCornerShape(5.dp),
                    color = Color.White,
                    border = BorderStroke(1.dp, CommonTrafficColors.border),
                    elevation = 5.dp,
                ) {
                    Column(
                        modifier = Modifier.padding(start = 20.dp, top = 20.dp, end = 15.dp, bottom = 15.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            text = stringResource(id = R.string.permission_needed),
                            color = Color.Black,
                            fontWeight = FontWeight.Normal,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.body1,
                        )
                        Spacer(modifier = Modifier.height(10.dp))
                        Button(
                            onClick = {
                                coroutineScope.launch {
                                    // showDetailedIfReady suspends, so it runs in the remembered
                                    // scope. The switch is set to the negation of its result, and
                                    // only the local switch state changes; no consent status is
                                    // written here.
                                    val consentRequired = UsercentricsHelper.showDetailedIfReady(context)
                                    mapEnabled = !consentRequired
                                }
                            },
                        ) {
                            Text(text = stringResource(id = R.string.location_permission))
                        }
                        // Leaves the choice to the caller, which is expected to switch to the list
                        // tab.
                        Button(onClick = onGoToListView) {
                            Text(text = stringResource(id = R.string.list))
                        }
                    }
                }
                Spacer(modifier = Modifier.weight(1f))
            }
            Spacer(modifier = Modifier.weight(2f))
        }
        // Declared after the Column so it draws above the background image and the card.
        // consentBannerPadding lifts it clear of the bottom banner before the extra 20dp margin is
        // applied. Switched on, it gives the Google Maps consent, so the map replaces this layout.
        SettingItemSwitch(
            Modifier
                .padding(bottom = consentBannerPadding)
                .padding(20.dp)
                .align(Alignment.BottomCenter),
            stringResource(id = R.string.enable_map),
            mapEnabled,
        ) {
            // The switch state follows the user's toggle. Approval is recorded only when it is
            // turned on; turning it off changes nothing beyond the switch itself.
            mapEnabled = it
            if (it) UsercentricsHelper.setGoogleMapsStatus(UsercentricsHelper.ConsentStatus.APPROVED)
        }
    }
}

/**
 * Composes the whole traffic screen from caller-supplied state. The caller must keep selectedTab,
 * isMapAllowed, items and the pending map/list events up to date, and pass each event back through
 * its processed callback once it has been handled.
 */
@Composable
fun TrafficScreen(
    bottomPadding: Dp,
    botBarPadding: Dp = 0.dp,
    selectedTab: TrafficTab,
    isLocationEnabled: Boolean,
    isFilterExpanded: Boolean,
    permissionState: LocationToastState = LocationToastState.NOT_NEEDED,
    selectedFilters: TrafficFilterSelection,
    isMapAllowed: Boolean,
    onChangeTab: (TrafficTab) -> Unit,
    onToggleFilter: (FilterType) -> Unit,
    sortingTypes: List<SortingType>,
    selectedSortingType: SortingType?,
    onSortingTypeChange: (SortingType) -> Unit,
    trafficItems: ImmutableList<TrafficItem>,
    lastUpdated: Long?,
    onItemClicked: (TrafficSpot) -> Unit,
    onNoItemClicked: () -> Unit,
    isRefreshing: Boolean,
    onDataRefreshRequested: () -> Unit,
    onReportTraffic: () -> Unit,
    onMapFirstOpen: () -> Unit,
    onLocateMe: () -> Unit,
    mapEvent: MapEvent?,
    listEvent: ListEvent?,
    onMapEventProcessed: (MapEvent) -> Unit,
    onListEventProcessed: (ListEvent) -> Unit,
    onGoToLocationSettings: () -> Unit,
    onGoToListView: () -> Unit,
) {
    // The body is declared before the header Surface, so the header draws on top of any content
    // that scrolls or fades beneath it.
    Box(modifier = Modifier.fillMaxSize()) {
        // Runs only once, on the first composition
        LaunchedEffect(true) {
            // selectedTab is only checked on that first run, so a later switch to Map from this
            // screen does not call onMapFirstOpen.
            if (selectedTab == TrafficTab.Map) {
                onMapFirstOpen()
            }
        }
        // 45dp matches the fixed TrafficTabButton height, so a change there must be made here too. The ad
        // banner sits above the tabs in the same header.
        val headerHeight = 45.dp + BANNER_HEIGHT
        // The top padding is 10dp less than the header height, so the body starts under the
        // header's rounded 10dp bottom corners instead of leaving a gap beside them.
        Crossfade(
            targetState = selectedTab,
            modifier = Modifier.padding(top = headerHeight - 10.dp),
        ) { tab ->
            when (tab) {
                TrafficTab.Map -> {
                    // When the map isn't allowed, bottomPadding is passed on as the consent
                    // switch's padding, lifting it clear of the bottom banner.
                    if (isMapAllowed) {
                        TrafficMapScreen(
                            bottomPadding,
                            isLocationEnabled,
                            permissionState,
                            selectedFilters,
                            onToggleFilter,
                            trafficItems,
                            null,
                            onItemClicked,
                            onNoItemClicked,
                            onReportTraffic,
                            onLocateMe,
                            onGoToLocationSettings,
                            onGoToLocationSettings,
                            mapEvent,
                            onMapEventProcessed,
                        )
                    } else {
                        MapNotAllowedByUserLayout(bottomPadding, onGoToListView)
                    }
                }

                TrafficTab.List -> {
                    // The list gets both bottomPadding and botBarPadding, while the map only uses
                    // bottomPadding; botBarPadding defaults to 0dp.
                    TrafficListScreen(
                        bottomPadding,
                        botBarPadding,
                        selectedFilters,
                        isFilterExpanded,
                        permissionState,
                        onToggleFilter,
                        sortingTypes,
                        selectedSortingType,
                        onSortingTypeChange,
                        trafficItems,
                        lastUpdated,
                        isRefreshing,
                        onDataRefreshRequested,
                        onGoToLocationSettings,
                        onItemClicked,
                        onReportTraffic,
                        listEvent,
                        onListEventProcessed,
                    )
                }
            }
        }
        // The height is fixed to headerHeight, so the banner and tab bar must together fit within
        // 45dp plus BANNER_HEIGHT. The elevation casts a shadow onto the body underneath.
        Surface(
            modifier = Modifier.height(headerHeight),
            shape = RoundedCornerShape(topStart = 0.dp, topEnd = 0.dp, bottomStart = 10.dp, bottomEnd = 10.dp),
            color = CommonTrafficColors.surface,
            contentColor = CommonTrafficColors.onSurface,
            elevation = 5.dp,
        ) {
            Column {
                // The banner sits above the tab bar, which is why BANNER_HEIGHT is part of
                // headerHeight.
                AdBanner()
                TrafficTabBar(selectedTab = selectedTab, onChangeTab = { newTab -> onChangeTab(newTab) })
            }
        }
    }
}
