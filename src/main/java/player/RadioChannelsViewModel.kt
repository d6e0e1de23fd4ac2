/*
 * Every screen's view model forwards its calls and state to the single Radio object, which
 * attach() binds to the Application once and fills from the resource channel arrays. Playing
 * anything goes through start(): it releases the old local player, records the playing id and url,
 * then hands the url to DeviceConnection or builds a RadioPlayer whose state changes and stream
 * titles come back through update() and onStreamTitle(). update() rebuilds channelsState and
 * uiState from the shared fields playing, playerState, channel, favorites and recent. Favourites,
 * recent channels and the last channel are kept in the "radio" preferences as comma-joined ids.
 * attach must run before any other Radio call, since app, settings and metadata are lateinit.
 */
package player

import android.app.Application
import android.content.Context
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.view.KeyEvent
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.metadata.MetadataDelegate
import app.metadata.TrackMetadata
import app.player.PlayerColorsRepo
import com.google.android.exoplayer2.Player
import connection.DeviceConnection
import de.telbevex.android.app2.R
import de.telbevex.android.manager.SettingsManager
import de.telbevex.android.player.ExtractorRendererBuilder
import de.telbevex.android.player.RadioPlayer
import kotlinx.coroutines.android.asCoroutineDispatcher
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.Channel
import quality.StreamQuality
import station.Station
import kotlin.math.roundToInt

/**
 * The radio of the app as the screens see it. Every instance (the main screen's, the channel
 * list's) shows the one [Radio], so a channel picked in one screen plays in all.
 */
class RadioChannelsViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * attach returns at once when given the same Application again, so a second view model does
     * not reload the channels.
     */
    init {
        Radio.attach(application)
    }

    /**
     * NotConsumed lets the key go on to the system; handleVolumeKey only ever returns
     * Consumed(true) otherwise.
     */
    sealed class KeyResult {
        data class Consumed(val value: Boolean) : KeyResult()
        object NotConsumed : KeyResult()
    }

    enum class Event { AUTO_CHANGE_QUALITY_DISABLED }

    val channels: StateFlow<List<Channel>> get() = Radio.channels
    val channelsState: State<ChannelsData> get() = Radio.channelsState
    val uiState: StateFlow<PlayerUiState> get() = Radio.uiState
    /**
     * This reads uiState once, so it is a snapshot that does not change afterwards.
     */
    val playbackState: PlayerState get() = uiState.value.playerState
    val currentChannel: Channel? get() = Radio.channel
    /**
     * This is null when no channel is selected, which happens when the channel arrays are empty.
     */
    val selectedChannelId: String? get() = currentChannel?.id

    /** The live track of each channel that has one, by channel id. */
    val trackMetaList: Map<String, TrackMetadata> get() = Radio.trackMetaList

    /** How far the player panel is open (0 closed .. 1 open). */
    var expansionProgress = 0f
        private set

    /** Reads the channels anew and starts playing when the auto start setting is on. */
    fun loadChannels() = Radio.load(autoStart = true)
    /**
     * The value holds AUTO_CHANGE_QUALITY_DISABLED until onEventHandled sets it back to null.
     */
    fun events(): LiveData<Event?> = Radio.events
    fun onEventHandled() {
        // setValue notifies observers even when the value is unchanged, so the check avoids a
        // second null dispatch.
        if (Radio.events.value != null) Radio.events.value = null
    }

    /**
     * Re-reads the system music volume into uiState, so changes made outside the app show up.
     */
    fun resume() = Radio.updateVolume()
    fun play() = Radio.play()
    fun stop() = Radio.stop()
    fun changePlayState(play: Boolean) = if (play) play() else stop()
    /**
     * On an empty channel list nothing is selected, and the elvis makes both branches return Unit.
     */
    fun openLivestream() = Radio.channels.value.firstOrNull()?.let { Radio.select(it) } ?: Unit
    fun selectChannel(channel: Channel) = Radio.select(channel)

    /** The channel whose id is [slug] (the end of a share link); nothing when there is none. */
    fun selectChannel(slug: String) = Radio.channels.value.firstOrNull { it.id == slug }?.let { Radio.select(it) } ?: Unit
    fun onChannelClicked(channel: Channel) = Radio.select(channel)

    /** Plays (true) or stops (false) the local news. */
    fun setAutoPlay(play: Boolean) = Radio.news(Radio.LOCAL_NEWS_ID, play)

    /** Plays (true) or stops (false) the world news. */
    fun setSound(play: Boolean) = Radio.news(Radio.WORLD_NEWS_ID, play)
    fun setFavorite(channel: Channel) = Radio.toggleFavorite(channel)
    fun setVolume(level: Float) = Radio.setVolume(level)
    fun toggleStreamQuality() = Radio.toggleQuality()
    fun setExpansionProgress(progress: Float) {
        expansionProgress = progress
    }

    /** While a Cast device plays, the volume keys set its volume instead of this device's. */
    fun handleVolumeKey(event: KeyEvent): KeyResult {
        // The volume keys are taken only while DeviceConnection is CONNECTED; otherwise the system
        // handles them.
        if (DeviceConnection.state.value != DeviceConnection.ConnectionState.CONNECTED) return KeyResult.NotConsumed
        if (event.action == KeyEvent.ACTION_DOWN) {
            // Any key other than VOLUME_UP steps down. The key's up event is consumed without a
            // change.
            DeviceConnection.changeVolume(if (event.keyCode == KeyEvent.KEYCODE_VOLUME_UP) 1 else -1)
        }
        return KeyResult.Consumed(true)
    }
}

/**
 * The app's one radio: the channels (from the resources' channel arrays), what plays (a channel or
 * a news stream, through [RadioPlayer], or on the Cast device chosen in [DeviceConnection]), the
 * stream's titles as track info (MetadataDelegate) with colours from the cover (PlayerColorsRepo),
 * the quality, favourites and recently played channels.
 */
internal object Radio {
    /**
     * These ids share the playing field and stateOf with channel keys, so no channel key may equal
     * them.
     */
    const val LOCAL_NEWS_ID = "local_news_id"
    const val WORLD_NEWS_ID = "world_news_id"
    /**
     * The cap for the recent list. play() drops entries beyond it, oldest first.
     */
    private const val RECENT_MAX = 10

    private lateinit var app: Application
    private lateinit var settings: SettingsManager
    private lateinit var metadata: MetadataDelegate
    private val colorsRepo = PlayerColorsRepo()
    /**
     * MainScope runs on the main thread, so the collector and onStreamTitle write state there.
     */
    private val scope = MainScope()
    // one thread with a looper, as the track info's HTTP callbacks need
    private val metadataThread = Handler(HandlerThread("metadata").apply { start() }.looper).asCoroutineDispatcher()

    val channels = MutableStateFlow<List<Channel>>(emptyList())
    /**
     * Placeholder news channels with empty names and icon 0, until the first update() after attach
     * puts in the real ones.
     */
    val channelsState = mutableStateOf(ChannelsData(true, ChannelPlayback(news(LOCAL_NEWS_ID, "", 0), PlayState.IDLE),
        ChannelPlayback(news(WORLD_NEWS_ID, "", 0), PlayState.IDLE), emptyList(), emptyList()))
    val uiState = MutableStateFlow(PlayerUiState())
    val events = MutableLiveData<RadioChannelsViewModel.Event?>()
    /**
     * The selected channel. It can differ from what plays, because the news streams never change
     * it.
     */
    var channel by mutableStateOf<Channel?>(null)
        private set
    var trackMetaList by mutableStateOf(mapOf<String, TrackMetadata>())
        private set

    /** The local player; none while nothing plays or a Cast device plays. */
    var player: RadioPlayer? = null
        private set
    /**
     * The url of what plays, kept so that onPlaybackMoved can start the same stream on the other
     * device.
     */
    private var url = ""
    /** The id of what plays: a channel's, LOCAL_NEWS_ID or WORLD_NEWS_ID; null when nothing does. */
    private var playing: String? = null
    /**
     * Holds ExoPlayer Player.STATE_* values. It is set to READY directly when the Cast device
     * takes the stream.
     */
    private var playerState = Player.STATE_IDLE
    /**
     * The order of addition is the order update() gives favourites in the channel list.
     */
    private val favorites = mutableListOf<String>()
    /**
     * Newest first, at most RECENT_MAX ids.
     */
    private val recent = mutableListOf<String>()
    private lateinit var localNews: Channel
    private lateinit var worldNews: Channel

    /**
     * The news entries have no cover or streams, and the one icon serves as both icon ids.
     */
    private fun news(id: String, name: String, icon: Int) = Channel(id, name, "", icon, icon)

    init {
        scope.launch { DeviceConnection.state.collect { uiState.value = uiState.value.copy(deviceConnectionState = it) } }
        // what plays moves to the chosen device, or back to this one
        DeviceConnection.onPlaybackMoved = { playing?.let { start(it, url, uiState.value.metadataState.trackMetadata) } }
    }

    /**
     * The "radio" preferences file holds the keys "favorites", "recent" and "channel".
     */
    private val prefs get() = app.getSharedPreferences("radio", Context.MODE_PRIVATE)

    fun attach(context: Application) {
        // With a different Application, playback is stopped first so no player outlives the old
        // context.
        if (::app.isInitialized && app === context) return
        if (::app.isInitialized) stop()
        app = context
        settings = SettingsManager(app)
        metadata = MetadataDelegate(app)
        localNews = news(LOCAL_NEWS_ID, app.getString(R.string.radio_local_news), R.drawable.radio_local_news)
        worldNews = news(WORLD_NEWS_ID, app.getString(R.string.radio_world_news), R.drawable.radio_world_news)
        // autoStart is false here, so attaching alone never starts playback.
        load(autoStart = false)
    }

    /**
     * The arrays are read by index, so each must have at least as many entries as channel_keys or
     * the map throws at the first missing index.
     */
    fun load(autoStart: Boolean) {
        val res = app.resources
        val keys = res.getStringArray(R.array.channel_keys)
        val names = res.getStringArray(R.array.channel_names)
        val high = res.getStringArray(R.array.channel_streams_hq)
        val low = res.getStringArray(R.array.channel_streams_lq)
        val icons = res.obtainTypedArray(R.array.channel_icons)
        val playlists = res.obtainTypedArray(R.array.channel_playlists)
        channels.value = keys.indices.map { i ->
            val icon = icons.getResourceId(i, 0)
            // The cover is an android.resource URI built from the package name and icon id; a
            // missing icon gives id 0.
            Channel(keys[i], names[i], "android.resource://${app.packageName}/$icon", icon, icon,
                streamHigh = high[i], streamLow = low[i], playlistKey = playlists.getResourceId(i, 0))
        }
        // The typed arrays are recycled only after every getResourceId call.
        icons.recycle()
        playlists.recycle()
        favorites.setAll(prefs.getString("favorites", "")!!)
        recent.setAll(prefs.getString("recent", "")!!)
        // The saved channel id is restored, falling back to the first channel, or null with no
        // channels.
        channel = channels.value.firstOrNull { it.id == prefs.getString("channel", null) } ?: channels.value.firstOrNull()
        updateVolume()
        // Start only when asked, the auto start setting is on and nothing already plays; otherwise
        // refresh the state.
        if (autoStart && settings.isAutoStart && playing == null) play() else update()
    }

    /**
     * Splits the comma-joined ids and drops empty parts: "a,,b" gives [a, b], and "" gives an
     * empty list.
     */
    private fun MutableList<String>.setAll(saved: String) {
        clear()
        addAll(saved.split(',').filter { it.isNotEmpty() })
    }

    /**
     * In auto mode a metered active network means LOW; otherwise the HQ setting decides. It is
     * read afresh on each use.
     */
    private val quality: StreamQuality
        get() = if (settings.isAutoChangeStreaming) {
            if ((app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).isActiveNetworkMetered) StreamQuality.LOW else StreamQuality.HIGH
        } else if (settings.isStreamHQ) StreamQuality.HIGH else StreamQuality.LOW

    /**
     * The id is stored before playing, so load() restores this channel next time.
     */
    fun select(selected: Channel) {
        channel = selected
        prefs.edit().putString("channel", selected.id).apply()
        play()
    }

    /**
     * Moves the channel to the front of recent: [b, a, c] and playing a gives [a, b, c].
     */
    fun play() {
        val current = channel ?: return
        recent.remove(current.id)
        recent.add(0, current.id)
        // This removes the entry at index RECENT_MAX, the eleventh, until ten remain.
        while (recent.size > RECENT_MAX) recent.removeAt(RECENT_MAX)
        prefs.edit().putString("recent", recent.joinToString(",")).apply()
        // The stream is picked by the quality at this moment, and the track starts EMPTY until a
        // stream title arrives.
        start(current.id, if (quality == StreamQuality.HIGH) current.streamHigh else current.streamLow, TrackMetadata.EMPTY)
    }

    /**
     * Turning off a news stream that is not the one playing does nothing.
     */
    fun news(id: String, play: Boolean) {
        if (!play) return if (playing == id) stop() else Unit
        // Any id other than LOCAL_NEWS_ID gets the world news.
        val (news, url) = if (id == LOCAL_NEWS_ID) localNews to R.string.local_news_url else worldNews to R.string.world_news_url
        start(id, app.getString(url), TrackMetadata(id, "", news.name))
    }

    /**
     * playing is set before the new stream starts, so a late title from the old stream fails
     * onStreamTitle's id check.
     */
    private fun start(id: String, url: String, track: TrackMetadata) {
        player?.release()
        player = null
        playing = id
        this.url = url
        // BUFFERING makes stateOf report LOADING until the player reports its own state.
        playerState = Player.STATE_BUFFERING
        uiState.value = uiState.value.copy(metadataState = uiState.value.metadataState.copy(trackMetadata = track))
        // When DeviceConnection.play accepts the url, no local player is made and the state counts
        // as READY at once.
        if (DeviceConnection.play(url)) playerState = Player.STATE_READY
        else player = RadioPlayer(app, ExtractorRendererBuilder(app, "RadioAMS", Uri.parse(url))).apply {
            addListener(object : RadioPlayer.Listener {
                override fun onStateChanged(playWhenReady: Boolean, playbackState: Int) {
                    playerState = playbackState
                    update()
                }

                // Any player error stops everything, the Cast device included.
                override fun onError(e: Exception) = stop()
            })
            setMetadataListener { onStreamTitle(id, it) }
            prepare()
            setPlayWhenReady(true)
        }
        update()
    }

    /**
     * With playing cleared, stateOf gives IDLE for every id and the panel shows nothing playing.
     */
    fun stop() {
        player?.release()
        player = null
        DeviceConnection.stop()
        playing = null
        playerState = Player.STATE_IDLE
        update()
    }

    /**
     * The lookup runs on metadataThread; a null result is dropped.
     */
    private fun onStreamTitle(id: String, title: String) = scope.launch {
        val track = withContext(metadataThread) { metadata.createMetadata(title) } ?: return@launch
        // The check runs after the lookup, because a different stream may have started meanwhile.
        if (playing != id) return@launch
        val current = track.copy(mediaId = id)
        // The entry stays in trackMetaList after the stream stops.
        trackMetaList = trackMetaList + (id to current)
        uiState.value = uiState.value.copy(metadataState = uiState.value.metadataState.copy(trackMetadata = current))
        // The large cover is preferred; the defaults are used when no colours result.
        val colors = colorsRepo.calculateColors(current.coverLarge ?: current.cover) ?: PlayerColorsState.DEFAULT
        uiState.value = uiState.value.copy(playerColorsState = PlayerColorsState(colors))
    }

    fun toggleFavorite(selected: Channel) {
        // remove returns false when the id is absent, and the id is then added at the end.
        if (!favorites.remove(selected.id)) favorites.add(selected.id)
        prefs.edit().putString("favorites", favorites.joinToString(",")).apply()
        update()
    }

    fun toggleQuality() {
        // The new setting is the opposite of the quality in effect: with auto on and a metered
        // network that is LOW, so HQ is set.
        val high = quality == StreamQuality.LOW
        if (settings.isAutoChangeStreaming) {
            settings.setAutoChangeStreaming(false)
            events.value = RadioChannelsViewModel.Event.AUTO_CHANGE_QUALITY_DISABLED
        }
        settings.setIsStreamHQ(high)
        // The stream restarts only when the selected channel is what plays; news or silence just
        // refresh the state.
        if (playing == channel?.id && playing != null) play() else update()
    }

    private val audio get() = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    fun setVolume(level: Float) {
        // Maps 0..1 onto the device's levels: 0.5 with a maximum of 15 gives 7.5, rounded to 8.
        // Flags 0 shows no system volume UI.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, (level * audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)).roundToInt(), 0)
        updateVolume()
    }

    fun updateVolume() {
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // With a maximum of 15 and level 8, the state is level 0.533 with 14 steps.
        val volume = VolumeState(!audio.isVolumeFixed, audio.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / max, max - 1)
        uiState.value = uiState.value.copy(volumeState = volume)
    }

    /**
     * Only the id that plays gets LOADING or PLAYING; all other ids get IDLE.
     */
    private fun stateOf(id: String) = when {
        playing != id -> PlayState.IDLE
        playerState == Player.STATE_READY -> PlayState.PLAYING
        // A stream that has ended counts as idle even while its id is still in playing.
        playerState == Player.STATE_ENDED -> PlayState.IDLE
        else -> PlayState.LOADING
    }

    /** Brings the Radio tab's data and the panel's state up to what plays. */
    private fun update() {
        // localNewsFirst is always true here, so local news comes first.
        val all = channels.value
        channelsState.value = ChannelsData(
            true,
            ChannelPlayback(localNews, stateOf(LOCAL_NEWS_ID)),
            ChannelPlayback(worldNews, stateOf(WORLD_NEWS_ID)),
            recent.mapNotNull { id -> all.firstOrNull { it.id == id } },
            all.sortedBy { if (it.id in favorites) favorites.indexOf(it.id) else favorites.size }.map { ChannelPlayback(it, stateOf(it.id)) },
            favorites.toSet(),
        )
        // on also covers buffering, so the panel shows playing while a stream loads.
        val on = playing != null && playerState != Player.STATE_ENDED
        // The news stream is shown while it plays; otherwise the selected channel is shown, even
        // when stopped.
        val shown = if (playing == LOCAL_NEWS_ID) localNews else if (playing == WORLD_NEWS_ID) worldNews else channel
        uiState.value = uiState.value.copy(
            playerState = PlayerState(channel != null, on),
            metadataState = uiState.value.metadataState.copy(radioChannel = shown?.let { Station(it.name) }),
            deviceConnectionState = DeviceConnection.state.value,
            isServiceRunning = on,
            streamQuality = quality,
        )
    }
}
