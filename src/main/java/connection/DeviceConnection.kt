package connection

import android.content.Context
import android.net.Uri
import androidx.mediarouter.media.MediaControlIntent
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter
import androidx.mediarouter.media.RemotePlaybackClient
import connect.CastDevice
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The connection to a Cast device: MediaRouter finds the devices that play remotely; the one
 * chosen is connecting, then connected, until another is chosen or it is disconnected. While one is
 * chosen, what the radio plays goes to it (remote playback) instead of this device.
 */
object DeviceConnection : MediaRouter.Callback() {
    enum class ConnectionState { CONNECTED, CONNECTING, DISCONNECTED }

    val selector: MediaRouteSelector = MediaRouteSelector.Builder().addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK).build()
    private var router: MediaRouter? = null
    private var client: RemotePlaybackClient? = null
    private lateinit var app: Context
    private val connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    private val found = MutableStateFlow<List<CastDevice>>(emptyList())
    val state: StateFlow<ConnectionState> = connectionState
    val devices: StateFlow<List<CastDevice>> = found
    val selected: CastDevice? get() = found.value.firstOrNull { it.state != ConnectionState.DISCONNECTED }

    /** Called when playback moves to a chosen device or back to this one. */
    var onPlaybackMoved: () -> Unit = {}

    /** Starts looking for devices (on the main thread). */
    fun start(context: Context) {
        app = context.applicationContext
        if (router == null) router = MediaRouter.getInstance(context.applicationContext).also {
            it.addCallback(selector, this, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY)
        }
        update()
    }

    fun connect(device: CastDevice) = device.route?.select() ?: Unit

    /** Changes the connected device's volume by [steps]; false when no device is connected. */
    fun changeVolume(steps: Int): Boolean {
        val route = selected?.route?.takeIf { state.value == ConnectionState.CONNECTED } ?: return false
        route.requestUpdateVolume(steps)
        return true
    }

    /** Plays [url] on the chosen device; false when none is chosen (this device plays). */
    fun play(url: String): Boolean {
        client?.play(Uri.parse(url), "audio/mpeg", null, 0, null, null) ?: return false
        return true
    }

    /** Stops what the chosen device plays. */
    fun stop() = client?.takeIf { it.hasSession() }?.stop(null, object : RemotePlaybackClient.SessionActionCallback() {}) ?: Unit

    private fun update() {
        val routes = router?.routes.orEmpty().filter { !it.isDefault && it.matchesSelector(selector) }
        found.value = routes.map { CastDevice(it.id, it.name, it.isEnabled, stateOf(it), it) }
        connectionState.value = found.value.firstOrNull { it.state != ConnectionState.DISCONNECTED }?.state ?: ConnectionState.DISCONNECTED
    }

    private fun stateOf(route: MediaRouter.RouteInfo) = when {
        !route.isSelected -> ConnectionState.DISCONNECTED
        route.connectionState == MediaRouter.RouteInfo.CONNECTION_STATE_CONNECTING -> ConnectionState.CONNECTING
        else -> ConnectionState.CONNECTED
    }

    override fun onRouteAdded(router: MediaRouter, route: MediaRouter.RouteInfo) = update()
    override fun onRouteRemoved(router: MediaRouter, route: MediaRouter.RouteInfo) = update()
    override fun onRouteChanged(router: MediaRouter, route: MediaRouter.RouteInfo) = update()
    override fun onRouteSelected(router: MediaRouter, route: MediaRouter.RouteInfo, reason: Int) {
        update()
        if (route.isDefault || !route.matchesSelector(selector)) return
        client = RemotePlaybackClient(app, route)
        onPlaybackMoved()
    }

    override fun onRouteUnselected(router: MediaRouter, route: MediaRouter.RouteInfo, reason: Int) {
        update()
        client?.release() ?: return
        client = null
        onPlaybackMoved()
    }
}
