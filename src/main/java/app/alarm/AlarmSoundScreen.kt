/*
 * Builds the alarm-sound picker from plain parameters and holds no state of its own. getRingtones
 * loads the sounds from SoundRepository and wraps each one in an AlarmRingtone. AlarmSoundScreen
 * then draws a scaffold with a top bar, a vibrate switch, a divider and one row per ringtone. The
 * caller supplies the current selection, the vibrate flag and the preview flags, and every tap is
 * only reported back through the callbacks, so the screen changes only when the caller recomposes
 * it with new values.
 */
package app.alarm

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Divider
import androidx.compose.material.RadioButton
import androidx.compose.material.Scaffold
import androidx.compose.material.Switch
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.R
import app.ui.BasicTopBar
import data.SoundRepository
import de.telbevex.android.app2.view.AMSApp

/** The alarm sounds under assets/ringtones. */
fun getRingtones(): List<AlarmRingtone> = SoundRepository(AMSApp.app).loadSounds().map(::AlarmRingtone)

/**
 * Choosing the alarm's sound (a tap selects and previews it) and whether it vibrates. With
 * [showRingtoneSound] the selected sound shows the music note, or the playing animation while
 * [showPlayingAnimationDirectly] (its preview plays). This version's snooze time is fixed, so it
 * has no snooze popup for [expandSnoozePopup] to open.
 */
@Composable
fun AlarmSoundScreen(
    showRingtoneSound: Boolean,
    showPlayingAnimationDirectly: Boolean,
    selectedRingtone: AlarmRingtone?,
    ringtones: List<AlarmRingtone>,
    onChangeSoundClicked: (AlarmRingtone) -> Unit,
    expandSnoozePopup: () -> Unit,
    onBackClick: () -> Unit,
    vibrate: Boolean = true,
    onVibrateChanged: (Boolean) -> Unit = {},
) {
    // With systemBars insets, the content padding keeps the rows clear of the status and
    // navigation bars, and the top bar's close action runs onBackClick.
    Scaffold(
        contentWindowInsets = WindowInsets.systemBars,
        topBar = { BasicTopBar(titleRes = R.string.alarm_sound, showBack = true, onClose = onBackClick) }
    ) { contentPadding ->
        Column(Modifier.padding(contentPadding).verticalScroll(rememberScrollState())) {
            Row(Modifier.padding(horizontal = 20.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The label's weight takes the free width, which pushes the switch to the end of
                // the row.
                Text(stringResource(R.string.alarm_vibrate), Modifier.weight(1f))
                Switch(checked = vibrate, onCheckedChange = onVibrateChanged)
            }
            Divider()
            // A row counts as selected when it equals selectedRingtone, so a null selection marks
            // no row.
            ringtones.forEach { ringtone ->
                Row(
                    Modifier.fillMaxWidth().clickable { onChangeSoundClicked(ringtone) }.padding(horizontal = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The row and its radio button call the same callback, so a tap on either
                    // reports the same ringtone.
                    RadioButton(selected = ringtone == selectedRingtone, onClick = { onChangeSoundClicked(ringtone) })
                    Text(ringtone.ringtone.name)
                    // marked is true only when showRingtoneSound is set and this row is the
                    // selected one.
                    val marked = showRingtoneSound && ringtone == selectedRingtone
                    // The two visibilities are exclusive: with marked true and
                    // showPlayingAnimationDirectly false, only the note shows, and with it true,
                    // only the animation.
                    AnimatedVisibility(marked && !showPlayingAnimationDirectly, content = AlarmSoundContent.soundIconContent)
                    AnimatedVisibility(marked && showPlayingAnimationDirectly, content = AlarmSoundContent.playingAnimationContent)
                }
            }
        }
    }
}
