package media

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import player.setAlarmSource

/** Previews an alarm sound; mediaPlayingHandler hears when it starts and stops playing. */
class SoundPlayer(private val context: Context, private val mediaPlayingHandler: (Boolean) -> Unit) {
    private var player: MediaPlayer? = null

    /** Sets the sound to play once prepared. */
    fun play(uri: Uri, loop: Boolean) {
        stop()
        player = MediaPlayer().apply {
            setAlarmSource(context, uri)
            isLooping = loop
            setOnPreparedListener { it.start(); mediaPlayingHandler(true) }
            setOnCompletionListener { mediaPlayingHandler(false) }
        }
    }

    fun prepare() {
        player?.prepareAsync()
    }

    fun stop() {
        player?.release()
        player = null
        mediaPlayingHandler(false)
    }

    fun release() = stop()
}
