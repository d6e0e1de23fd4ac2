/*
 * Draws a row of attachment controls: an optional add-image card, then either a player for a
 * finished recording or a press-and-hold record button. The AudioState passed in picks the branch.
 * Recorded shows play/pause, a progress slider, the elapsed time and delete. Error shows a warning
 * with the duration. Any other state shows the record button with a tooltip. A press held for 500
 * ms starts recording, and release or cancel finishes it; a shorter press shows the "Hold to
 * record" tooltip instead. Every action leaves through the callbacks, and the row itself keeps
 * only the tooltip state and the pending start job.
 */
package app.dalnoza.components

import android.view.MotionEvent
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.graphics.ExperimentalAnimationGraphicsApi
import androidx.compose.animation.graphics.res.animatedVectorResource
import androidx.compose.animation.graphics.res.rememberAnimatedVectorPainter
import androidx.compose.animation.graphics.vector.AnimatedImageVector
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Icon
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Slider
import androidx.compose.material.SliderDefaults
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.pointer.pointerInteropFilter
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.telbevex.android.app2.R
import de.telbevex.android.app2.view.studio_message.AudioState
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import theme.AccentColor
import theme.DeleteIconColor
import theme.ProgressColor

/**
 * The elevation of the cards of this row.
 */
val CardElevation = 2.dp

/**
 * Recording and playback are owned by the caller, which passes them in as audioState and reacts to
 * the callbacks. enabled gates every card, the clickable icons and the touch filter together.
 */
@OptIn(ExperimentalMaterialApi::class, ExperimentalMaterial3Api::class, ExperimentalComposeUiApi::class)
@Composable
fun AddAttachmentRow(
    showImageAttach: Boolean,
    enabled: Boolean,
    onImageAttach: () -> Unit,
    onStartAudioRecording: () -> Unit,
    onAudioRecordingClick: () -> Unit,
    onFinishAudioRecording: () -> Unit,
    onPlayStateChange: (Boolean) -> Unit,
    onRemoveAudioRecording: () -> Unit,
    audioState: AudioState,
) {
    // Created outside the when, so the tooltip state survives switching between branches. The
    // scope is needed because show() suspends, and the touch filter below is not a coroutine.
    val tooltipState = rememberTooltipState()
    val tooltipScope = rememberCoroutineScope()

    // animateContentSize animates width changes when the image card appears or disappears, or when
    // the audio branch swaps.
    Row(
        modifier = Modifier.fillMaxSize()
            .height(50.dp)
            .animateContentSize(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Spacer(modifier = Modifier.width(2.dp))
        if (showImageAttach) {
            // A 50 by 40 dp card with no content description on its icon; it only forwards the
            // click to onImageAttach.
            Card(
                onClick = onImageAttach,
                modifier = Modifier.height(40.dp).width(50.dp),
                enabled = enabled,
                shape = RoundedCornerShape(15.dp),
                border = BorderStroke(1.dp, Color.LightGray),
                elevation = CardElevation
            ) {
                Icon(imageVector = Icons.Default.Add, contentDescription = null)
            }
            Spacer(modifier = Modifier.width(15.dp))
        }

        // record button / player
        when (audioState) {
            is AudioState.Recorded -> {
                // In player mode the card takes all remaining width through weight(1f), and a tap
                // on the card itself goes to onAudioRecordingClick.
                Card(
                    onClick = onAudioRecordingClick,
                    modifier = Modifier.height(40.dp).weight(1f),
                    enabled = enabled,
                    shape = RoundedCornerShape(15.dp),
                    backgroundColor = Color.White,
                    elevation = CardElevation
                ) {
                    // player mode:  play/pause button, duration, and delete button
                    Row(
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        PlayPauseButton(
                            isPlaying = audioState.isPlaying,
                            enabled = enabled,
                            onPlayStateChange = onPlayStateChange
                        )
                        Spacer(modifier = Modifier.width(5.dp))
                        // the player
                        val playerFraction = if (audioState.durationMs == 0) 0f else
                            audioState.positionMs.toFloat() / audioState.durationMs
                        // playerFraction is position over duration, with a zero duration giving 0
                        // instead of dividing by zero; for example 3000 ms of 12000 ms gives 0.25.
                        // minOf caps it at 1 when the position passes the reported duration. The
                        // empty onValueChange leaves the slider display-only, since its value is
                        // always recomputed from audioState.
                        Slider(
                            value = minOf(playerFraction, 1f),
                            onValueChange = {},
                            modifier = Modifier.weight(1f),
                            colors = SliderDefaults.colors(
                                thumbColor = ProgressColor,
                                activeTrackColor = ProgressColor,
                                inactiveTickColor = ProgressColor,
                            )
                        )
                        Spacer(modifier = Modifier.width(5.dp))
                        // Shows the current position rather than the total length, so the label
                        // counts up during playback.
                        RecordingDuration(audioState.positionMs)
                        Spacer(modifier = Modifier.width(8.dp))
                        // Delete is a plain icon made clickable; clip keeps the ripple inside the
                        // rounded corners.
                        Icon(
                            Icons.Default.Delete, "Delete audio",
                            modifier = Modifier.size(30.dp)
                                .clip(RoundedCornerShape(15.dp))
                                .clickable(enabled = enabled) { onRemoveAudioRecording() },
                            tint = DeleteIconColor
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                    }
                }
            }
            else -> {
                // This scope lives only while the record branch is composed, so leaving the branch
                // also cancels a start delay that is still pending.
                val scope = rememberCoroutineScope()
                // Remembered, so the ACTION_UP branch sees the job launched by the preceding
                // ACTION_DOWN even when the row recomposes in between.
                var recordingJob: Job? by remember { mutableStateOf(null) }
                // onClick is empty because all input goes through pointerInteropFilter, which
                // receives the raw MotionEvents. Returning true for ACTION_DOWN claims the
                // gesture, so the later UP or CANCEL reaches this same filter.
                Card(
                    onClick = {},
                    modifier = Modifier.height(40.dp).animateContentSize().pointerInteropFilter {
                        // Stays false when disabled or for other actions such as ACTION_MOVE,
                        // leaving those events unconsumed.
                        var consumed = false
                        if (enabled) {
                            when (it.action) {
                                MotionEvent.ACTION_DOWN -> {
                                    // recording only starts when the press is held long enough
                                    recordingJob = scope.launch {
                                        delay(500)
                                        // Reached only if no UP or CANCEL arrived within the 500
                                        // ms, because those cancel the job while it waits in
                                        // delay.
                                        onStartAudioRecording()
                                    }
                                    consumed = true // consume the event
                                }
                                MotionEvent.ACTION_UP,
                                MotionEvent.ACTION_CANCEL -> {
                                    // Released after 200 ms: the delay is cancelled, isCancelled
                                    // is true and the tooltip appears. Released after 800 ms: the
                                    // job has already completed, cancel has no effect, isCancelled
                                    // stays false and no tooltip shows.
                                    recordingJob?.let {
                                        it.cancel()
                                        if (it.isCancelled) {
                                            tooltipScope.launch {
                                                tooltipState.show()
                                            }
                                        }
                                    }
                                    // Called on every release or cancel, whether or not recording
                                    // started, so the callback must accept a finish without a
                                    // matching start.
                                    onFinishAudioRecording()
                                    consumed = true // consume the event
                                }
                            }
                        }
                        consumed
                    },
                    enabled = enabled,
                    shape = RoundedCornerShape(15.dp),
                    border = BorderStroke(1.dp, Color.LightGray),
                    elevation = CardElevation
                ) {
                    Row(
                        modifier = Modifier.animateContentSize(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The Error state keeps the same touch-handling card, so holding still
                        // goes through the filter above; only the card content changes to the
                        // warning, message and duration.
                        when (audioState) {
                            is AudioState.Error -> {
                                Icon(
                                    Icons.Default.Warning, null,
                                    modifier = Modifier.height(40.dp).width(50.dp).padding(5.dp),
                                    tint = MaterialTheme.colors.error
                                )
                                Text(
                                    stringResource(R.string.audio_supported),
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.body1
                                )
                                // The weighted spacer pushes the duration toward the end of the
                                // card.
                                Spacer(modifier = Modifier.weight(1f))
                                // Shows durationMs here, whereas the player shows positionMs.
                                RecordingDuration(audioState.durationMs)
                                Spacer(modifier = Modifier.width(44.dp))
                            }
                            else -> {
                                // record button
                                TooltipBox(
                                    positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
                                    tooltip = {
                                        PlainTooltip(shape = RoundedCornerShape(8.dp), containerColor = AccentColor, contentColor = Color.White) {
                                            // With enableUserInput = false, the box's own gestures
                                            // never open this tooltip; it appears only when the
                                            // touch filter calls tooltipState.show().
                                            Text(text = "Hold to record")
                                        }
                                    },
                                    state = tooltipState,
                                    modifier = Modifier.padding(end = 20.dp, bottom = 10.dp),
                                    enableUserInput = false
                                ) {
                                    Text(text = "Record")
                                }
                            }
                        }
                    }
                }
            }
        }
        Spacer(modifier = Modifier.width(2.dp))
    }
}

/**
 * isPlaying drives the animated vector's end state, so a change of state animates between the two
 * shapes. A click reports the opposite of the current state, and the icon changes only after the
 * caller updates isPlaying. Alpha follows LocalContentAlpha, so the icon dims with the surrounding
 * content.
 */
@OptIn(ExperimentalAnimationGraphicsApi::class)
@Composable
private fun PlayPauseButton(
    isPlaying: Boolean,
    enabled: Boolean,
    onPlayStateChange: (Boolean) -> Unit
) {
    Image(
        rememberAnimatedVectorPainter(
            AnimatedImageVector.animatedVectorResource(R.drawable.round_play_circle_24),
            isPlaying
        ),
        "Play/Pause recorded audio",
        modifier = Modifier.size(38.dp).clip(RoundedCornerShape(15.dp)).clickable(enabled = enabled) {
            onPlayStateChange(!isPlaying)
        },
        alpha = LocalContentAlpha.current,
        colorFilter = ColorFilter.tint(AccentColor)
    )
}

@Composable
private fun RecordingDuration(ms: Int) {
    // Integer division drops the leftover milliseconds, e.g. 75400 ms gives 75 s.
    val seconds: Int = ms / 1000
    // 75 s formats as "1:15 Sec.". Minutes are not folded into hours, so 3725000 ms shows "62:05
    // Sec.". String.format uses the default locale.
    val text = String.format("%d:%02d Sec.", (seconds / 60), seconds % 60)
    Text(
        text = text,
        style = MaterialTheme.typography.body1
    )
}
