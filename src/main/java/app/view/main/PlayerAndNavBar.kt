/*
 * Shows the radio player panel and the bottom tab bar together, both driven by one expand/collapse
 * transition built from the main view model's expansion flag. When the player is collapsed, the
 * panel is padded up by the mini player height and the tab bar sits in view. When it is expanded,
 * the padding animates to zero and the bar slides down by that same height. Player and banner
 * state flow in from both view models, and panel actions go back to them or start other screens
 * through the private helpers below.
 */
package app.view.main

import android.content.Context
import android.content.Intent
import androidx.compose.animation.core.animateDp
import androidx.compose.animation.core.updateTransition
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.consent.LinkHandler
import model.Channel
import player.RadioChannelsViewModel
import player.PlayerPanel
import de.telbevex.android.app2.view.player.connect.ConnectDeviceActivity
import de.telbevex.android.app2.view.player.playlist.PlaylistActivity
import de.telbevex.android.app2.view.radios.RadioChannelsActivity
import de.telbevex.android.app2.view.settings.SettingsActivity
import kotlinx.collections.immutable.ImmutableList
import navigation.MainTab as Screen
import navigation.MainViewModel

/**
 * The tab bar's height, the panel's collapsed bottom padding and the bar's slide distance all use
 * this value, so the space the bar vacates matches the padding removed.
 */
val MiniPlayerHeight: Dp = 67.dp

@Composable
fun PlayerAndNavBar(
    modifier: Modifier = Modifier,
    maxHeight: Dp,
    mainViewModel: MainViewModel,
    playerViewModel: RadioChannelsViewModel,
    onExpansion: (Float) -> Unit,
    currentTab: Screen,
    allTabs: ImmutableList<Screen>,
    onTabSelected: (Screen) -> Unit
) {
    val context = LocalContext.current
    // A single transition keeps the padding and the bar shift in step, and the same object is
    // passed to PlayerPanel.
    val transition = updateTransition(mainViewModel.isPlayerExpanded(), label = "expand/collapse player")
    // Keeps the content above the mini player while the player is collapsed
    val padding by transition.animateDp(label = "padding") { expanded ->
        if (expanded) 0.dp else MiniPlayerHeight
    }
    // Moves the tab bar down out of view while the player is expanded
    val tabBarYShift by transition.animateDp(label = "tabBarYShift") { expanded ->
        if (expanded) MiniPlayerHeight else 0.dp
    }
    // These values are collected only while the lifecycle is at least STARTED, and each new value
    // recomposes the panel.
    val ui by playerViewModel.uiState.collectAsStateWithLifecycle()
    val banner by mainViewModel.banner.collectAsStateWithLifecycle()

    // The expansion callback stores the new flag in the view model and reports 1f when expanded or
    // 0f when collapsed. The share and playlist callbacks read currentChannel when clicked, not
    // when composed.
    PlayerPanel(
        modifier.padding(bottom = padding),
        maxHeight,
        ui.playerState, ui.metadataState, ui.playerColorsState, ui.volumeState,
        ui.deviceConnectionState, banner, ui.isServiceRunning, ui.streamQuality,
        { mainViewModel.expandPlayer(it); onExpansion(if (it) 1f else 0f) },
        { context.startActivity(Intent(context, SettingsActivity::class.java)) },
        { playerViewModel.changePlayState(it) },
        { playerViewModel.setVolume(it) },
        { playerViewModel.toggleStreamQuality() },
        { mainViewModel.hideBanner() },
        { clickedBanner ->
            mainViewModel.hideBanner()
            // The banner is hidden before the link opens, and the non-null assertion throws if the
            // clicked banner has no url.
            LinkHandler.openLink(context, clickedBanner.url!!)
        },
        { openRadioChannels(context) },
        { LinkHandler.shareStation(context, playerViewModel.currentChannel) },
        {},
        3000,
        transition,
        openPlaylistScreen = { openPlaylist(context, playerViewModel.currentChannel) },
        openDeviceConnectionScreen = { navigateToConnectDevice(context) }
    )

    // graphicsLayer moves only where the bar is drawn, without a new layout. When fully expanded,
    // the bar is drawn 67dp lower, which is its whole height.
    Surface(
        modifier = modifier
            .height(MiniPlayerHeight)
            .graphicsLayer { translationY = tabBarYShift.toPx() },
        elevation = 10.dp
    ) {
        NavBarContent(allTabs, { screen -> onTabSelected(screen) }, currentTab)
    }
}

private fun navigateToConnectDevice(context: Context) {
    context.startActivity(Intent(context, ConnectDeviceActivity::class.java))
}

private fun openPlaylist(context: Context, currentChannel: Channel?) {
    // With no current channel nothing is started, and playlistKey is a string resource id that is
    // resolved here into the key passed to the playlist screen.
    currentChannel?.let {
        val key = context.getString(it.playlistKey)
        context.startActivity(PlaylistActivity.createIntent(context, key))
    }
}

private fun openRadioChannels(context: Context) {
    context.startActivity(Intent(context, RadioChannelsActivity::class.java))
}
