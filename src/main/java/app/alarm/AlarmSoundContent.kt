/*
 * Provides Compose content lambdas for the alarm sound screen: a music-note icon and a playing
 * animation, each meant for an animated-visibility slot, plus two AlarmSoundScreen samples. The
 * samples pass the full ringtone list with empty callbacks. One has both flags on and the seventh
 * ringtone selected; the other has both flags off and no selection.
 */
package app.alarm

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import app.R
import radios.PlayingAnimationBoxes

object AlarmSoundContent {
    /**
     * Uses the same 10dp start padding and primary colour as playingAnimationContent below.
     */
    val soundIconContent: @Composable AnimatedVisibilityScope.() -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.baseline_music_note_24),
            contentDescription = null,
            modifier = Modifier.padding(start = 10.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
    }

    /**
     * Draws the animated boxes at 20dp in the theme's primary colour.
     */
    val playingAnimationContent: @Composable AnimatedVisibilityScope.() -> Unit = {
        PlayingAnimationBoxes(
            modifier = Modifier.padding(start = 10.dp),
            size = 20.dp,
            color = MaterialTheme.colorScheme.primary,
        )
    }

    /**
     * Index 6 takes the seventh entry, so getRingtones() must return at least seven items or this
     * throws IndexOutOfBoundsException. The selected item and the list come from two separate
     * calls.
     */
    val soundFirstContent: @Composable () -> Unit = {
        AlarmSoundScreen(
            showRingtoneSound = true,
            showPlayingAnimationDirectly = true,
            selectedRingtone = getRingtones()[6],
            ringtones = getRingtones(),
            onChangeSoundClicked = { },
            expandSnoozePopup = { },
            onBackClick = { },
        )
    }

    /**
     * Covers the empty state: a null selection with both the sound row and the direct animation
     * turned off.
     */
    val soundSecondContent: @Composable () -> Unit = {
        AlarmSoundScreen(
            showRingtoneSound = false,
            showPlayingAnimationDirectly = false,
            selectedRingtone = null,
            ringtones = getRingtones(),
            onChangeSoundClicked = { },
            expandSnoozePopup = { },
            onBackClick = { },
        )
    }
}
