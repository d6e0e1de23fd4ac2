package player

import androidx.compose.ui.graphics.Color
import app.metadata.TrackMetadata
import app.player.PlayerColors
import connection.DeviceConnection.ConnectionState
import model.Channel
import quality.StreamQuality
import station.Station

/** How far a channel (or a news stream) is in playing: not at all, getting ready, or playing. */
enum class PlayState { IDLE, LOADING, PLAYING }

data class ChannelPlayback(val channel: Channel, val state: PlayState)

/** The Radio tab: the two news streams, the recently played channels and every channel (favourites first). */
data class ChannelsData(
    val localNewsFirst: Boolean,
    val localNews: ChannelPlayback,
    val worldNews: ChannelPlayback,
    val recentChannels: List<Channel>,
    val playbacks: List<ChannelPlayback>,
    val favorites: Set<String> = emptySet(),
)

/** isReady: a channel is there to play; isPlaying: its stream is on (also while it loads). */
data class PlayerState(val isReady: Boolean, val isPlaying: Boolean)

data class MetadataState(val radioChannel: Station?, val trackMetadata: TrackMetadata)

/** The media volume: level 0..1 in steps between the device's volume levels. */
data class VolumeState(val isEnabled: Boolean, val level: Float, val steps: Int)

data class PlayerColorsState(val colors: PlayerColors) {
    companion object {
        /** Until a cover gives colours. */
        val DEFAULT = PlayerColors(Color(0xFF303030), Color(0xFF202020), Color.Black, Color.White, Color.LightGray, false)
    }
}

/** All that the player panel shows. */
data class PlayerUiState(
    val playerState: PlayerState = PlayerState(false, false),
    val metadataState: MetadataState = MetadataState(null, TrackMetadata.EMPTY),
    val playerColorsState: PlayerColorsState = PlayerColorsState(PlayerColorsState.DEFAULT),
    val volumeState: VolumeState = VolumeState(false, 0f, 0),
    val deviceConnectionState: ConnectionState = ConnectionState.DISCONNECTED,
    val isServiceRunning: Boolean = false,
    val streamQuality: StreamQuality = StreamQuality.HIGH,
)
