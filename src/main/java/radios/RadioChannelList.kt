/*
 * Lays out a top bar, a local-news switch row and a lazy list of ChannelsData.playbacks, each row
 * with a favourite star. It keeps no state of its own: the switch, rows and stars only call their
 * callbacks, and what they show changes only when the caller passes a new ChannelsData.
 */
package radios

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Switch
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.ui.BasicTopBar
import de.telbevex.android.app2.R
import model.Channel
import player.ChannelsData
import player.PlayState
import theme.IconColors

/**
 * Every channel as a screen of its own: the news switch, then the channels (favourites first),
 * each with its favourite star; a tap picks the channel. Closing is [onSearch].
 */
@Composable
fun RadioChannelList(
    state: ChannelsData,
    currentChannelId: String?,
    onChannelClick: (Channel) -> Unit,
    onSetAutoPlay: (Boolean) -> Unit,
    onSetFavorite: (Channel) -> Unit,
    onSearch: () -> Unit,
) = Column {
    BasicTopBar(titleRes = R.string.radio_all_channels, showBack = false, onClose = onSearch)
    Row(Modifier.fillMaxWidth().padding(horizontal = 15.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(R.string.radio_local_news), Modifier.weight(1f))
        // The switch is on while local news is LOADING or PLAYING, so it turns on before the
        // stream is ready. A toggle passes the new checked value to onSetAutoPlay.
        Switch(checked = state.localNews.state != PlayState.IDLE, onCheckedChange = onSetAutoPlay)
    }
    LazyColumn {
        // Channel ids are the item keys, so playbacks must not repeat an id.
        items(state.playbacks, key = { it.channel.id }) { item ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // Selection comes from currentChannelId, not from the play state, so a stopped
                    // channel can still show as selected. Metadata is null, so the track lines
                    // stay empty.
                    ChannelItem(15.dp, item.channel, null, item.channel.id == currentChannelId, item.state == PlayState.PLAYING, onChannelClick)
                }
                // The star is filled while the id is in favorites, and a click passes the channel
                // to onSetFavorite.
                IconButton(onClick = { onSetFavorite(item.channel) }) {
                    Icon(
                        if (item.channel.id in state.favorites) Icons.Filled.Star else Icons.Filled.StarBorder,
                        contentDescription = stringResource(R.string.radio_favorite),
                        tint = IconColors.primary(),
                    )
                }
            }
        }
    }
}
