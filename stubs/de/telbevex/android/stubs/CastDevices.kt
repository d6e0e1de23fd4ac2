// Stand-in for the Cast devices on the local network (the Cast framework is a device service):
// a MediaRouter provider that offers the remote-playback devices named in
// stubs/data/cast/devices.txt; a device chosen is connecting, then connected half a second later,
// and takes volume changes and the remote-playback requests play (the stream it then plays, in
// `playing`) and stop; unchosen, it plays nothing. Tests and the start command add it:
// MediaRouter.addProvider(CastDevices(context)).
package de.telbevex.android.stubs

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.mediarouter.media.MediaControlIntent
import androidx.mediarouter.media.MediaItemStatus
import androidx.mediarouter.media.MediaRouteDescriptor
import androidx.mediarouter.media.MediaRouteProvider
import androidx.mediarouter.media.MediaRouteProviderDescriptor
import androidx.mediarouter.media.MediaRouter
import java.io.File

class CastDevices(context: Context) : MediaRouteProvider(context) {
    private val names = File(StationServer.dataDir, "cast/devices.txt").readLines().filter { it.isNotBlank() }
    private val states = mutableMapOf<String, Int>()
    val volumes = names.associateWith { 10 }.toMutableMap()
    /** The stream each device plays, by name. */
    val playing = mutableMapOf<String, String>()

    init {
        publish()
    }

    private fun publish() {
        descriptor = MediaRouteProviderDescriptor.Builder().addRoutes(names.map { name ->
            MediaRouteDescriptor.Builder(name, name)
                .addControlFilter(IntentFilter().apply {
                    addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
                    // the actions RemotePlaybackClient asks a route for; play and stop are answered
                    listOf(MediaControlIntent.ACTION_PLAY, MediaControlIntent.ACTION_SEEK, MediaControlIntent.ACTION_GET_STATUS,
                        MediaControlIntent.ACTION_PAUSE, MediaControlIntent.ACTION_RESUME, MediaControlIntent.ACTION_STOP).forEach(::addAction)
                })
                .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                .setVolumeHandling(MediaRouter.RouteInfo.PLAYBACK_VOLUME_VARIABLE)
                .setVolumeMax(20)
                .setVolume(volumes.getValue(name))
                .setConnectionState(states[name] ?: MediaRouter.RouteInfo.CONNECTION_STATE_DISCONNECTED)
                .build()
        }).build()
    }

    override fun onCreateRouteController(routeId: String) = object : RouteController() {
        override fun onSelect() {
            states[routeId] = MediaRouter.RouteInfo.CONNECTION_STATE_CONNECTING
            publish()
            Handler(Looper.getMainLooper()).postDelayed({
                states[routeId] = MediaRouter.RouteInfo.CONNECTION_STATE_CONNECTED
                publish()
            }, 500)
        }

        override fun onUnselect() {
            states.remove(routeId)
            playing.remove(routeId)
            publish()
        }

        override fun onControlRequest(intent: Intent, callback: MediaRouter.ControlRequestCallback?): Boolean {
            val result = Bundle().apply { putString(MediaControlIntent.EXTRA_SESSION_ID, routeId) }
            when (intent.action) {
                MediaControlIntent.ACTION_PLAY -> {
                    playing[routeId] = intent.data.toString()
                    result.putString(MediaControlIntent.EXTRA_ITEM_ID, intent.data.toString())
                    result.putBundle(MediaControlIntent.EXTRA_ITEM_STATUS,
                        MediaItemStatus.Builder(MediaItemStatus.PLAYBACK_STATE_PLAYING).build().asBundle())
                }
                MediaControlIntent.ACTION_STOP -> playing.remove(routeId)
                else -> return false
            }
            callback?.onResult(result)
            return true
        }

        override fun onUpdateVolume(delta: Int) {
            volumes[routeId] = (volumes.getValue(routeId) + delta).coerceIn(0, 20)
            publish()
        }
    }
}
