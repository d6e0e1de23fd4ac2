package player

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import de.telbevex.android.app.alarmclock.Alarm

/** What AlarmKlaxonService plays when an alarm rings. */
interface AlarmPlayer {
    fun start()
    fun stop()
    fun release()
}

/** Plays [uri] over and over on the alarm stream. */
class RingtonePlayer(private val context: Context, private val uri: Uri) : AlarmPlayer {
    private val player = MediaPlayer()

    override fun start() {
        player.setAlarmSource(context, uri)
        player.isLooping = true
        player.prepare()
        player.start()
    }

    override fun stop() {
        if (player.isPlaying) player.stop()
    }

    override fun release() = player.release()
}

/** Plays the alarm's radio stream on the alarm stream, as soon as it is buffered. */
class RadioAlarmPlayer(private val context: Context, private val alarm: Alarm) : AlarmPlayer {
    private val player = MediaPlayer()

    override fun start() {
        player.setAlarmSource(context, Uri.parse(alarm.radioUri))
        player.setOnPreparedListener { it.start() }
        player.prepareAsync()
    }

    override fun stop() {
        if (player.isPlaying) player.stop()
    }

    override fun release() = player.release()
}

/** Sets [uri] as the sound on the alarm stream; assets://x and file:///android_asset/x are the app's asset x. */
internal fun MediaPlayer.setAlarmSource(context: Context, uri: Uri) {
    setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build())
    val text = uri.toString()
    val asset = listOf("assets://", "file:///android_asset/").firstOrNull { text.startsWith(it) }?.let { text.removePrefix(it) }
    if (asset == null) setDataSource(context, uri)
    else context.assets.openFd(asset).use { setDataSource(it.fileDescriptor, it.startOffset, it.length) }
}
