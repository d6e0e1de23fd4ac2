/*
 * Holds fixed composable content: an attachment icon, a tooltip text, an info anchor icon and five
 * AddAttachmentRow setups. Each row setup wraps the row in a Box with 10dp padding, aligned to the
 * top start, and passes empty callbacks. The five setups differ only in the two leading positional
 * flags and the AudioState, which is Default, Error or Recorded. No property reads or writes
 * shared state, so they can be composed in any order or side by side.
 */
package app.dalnoza.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import de.telbevex.android.app2.R
import de.telbevex.android.app2.view.studio_message.AudioState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info

/**
 * Each property is built once when the object initialises, so the same lambda instance is handed
 * out on every use rather than a new one per composition.
 */
object AddAttachmentRowLambdas {
    /**
     * With no content description the icon adds no accessibility label. The 5dp padding shrinks
     * the drawn painter inside its measured size.
     */
    val attachmentIconLambda: @Composable () -> Unit = {
        Icon(
            painter = painterResource(2131231140),
            contentDescription = null,
            modifier = Modifier.padding(5.dp)
        )
    }

    /**
     * The string is resolved during composition, so it follows the current configuration's locale
     * each time this content composes.
     */
    val attachmentTextLambda: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.supportedFilesTooltip),
            color = Color.White,
            textAlign = TextAlign.Center
        )
    }

    /**
     * The anchor icon of a tooltip.
     */
    val tooltipLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Info,
            contentDescription = null,
            modifier = Modifier
                .height(40.dp)
                .width(50.dp)
                .padding(5.dp)
        )
    }

    /**
     * Every callback is a no-op, so these rows render state only and react to no input.
     */
    val attachmentRowDefaultLambda: @Composable () -> Unit = {
        Box(modifier = Modifier.padding(10.dp), contentAlignment = Alignment.TopStart) {
            // DalnoZaScreen fills these two positional flags with showAttachmentsSection and
            // isInputEnabled. Here both are true.
            AddAttachmentRow(
                true, true,
                onImageAttach = {},
                onStartAudioRecording = {},
                onAudioRecordingClick = {},
                onFinishAudioRecording = {},
                onPlayStateChange = {},
                onRemoveAudioRecording = {},
                audioState = AudioState.Default
            )
        }
    }

    /**
     * Identical to the default row, flags included, except that audioState is an Error carrying
     * 125000.
     */
    val attachmentRowLimitLambda: @Composable () -> Unit = {
        Box(modifier = Modifier.padding(10.dp), contentAlignment = Alignment.TopStart) {
            AddAttachmentRow(
                true, true,
                onImageAttach = {},
                onStartAudioRecording = {},
                onAudioRecordingClick = {},
                onFinishAudioRecording = {},
                onPlayStateChange = {},
                onRemoveAudioRecording = {},
                audioState = AudioState.Error(125000)
            )
        }
    }

    /**
     * A recording of 125000 ms played to 100000 ms shows the player at 80%. The length matches
     * the one in attachmentRowLimitLambda.
     */
    val recordedAudioLambda: @Composable () -> Unit = {
        Box(modifier = Modifier.padding(10.dp), contentAlignment = Alignment.TopStart) {
            // The state is a constant built inside the lambda and onPlayStateChange does nothing,
            // so every composition passes the same positionMs and nothing here moves it.
            AddAttachmentRow(
                true, true,
                onImageAttach = {},
                onStartAudioRecording = {},
                onAudioRecordingClick = {},
                onFinishAudioRecording = {},
                onPlayStateChange = {},
                onRemoveAudioRecording = {},
                audioState = AudioState.Recorded(false, durationMs = 125000, positionMs = 100000)
            )
        }
    }

    /**
     * Same state as recordedAudioLambda; only the first positional flag is false.
     */
    val disabledRecordedAudioLambda: @Composable () -> Unit = {
        Box(modifier = Modifier.padding(10.dp), contentAlignment = Alignment.TopStart) {
            // In DalnoZaScreen this flag comes from mediaAttachmentsState.isEnabled, so this row
            // matches a screen where no more attachments may be added.
            AddAttachmentRow(
                false, true,
                onImageAttach = {},
                onStartAudioRecording = {},
                onAudioRecordingClick = {},
                onFinishAudioRecording = {},
                onPlayStateChange = {},
                onRemoveAudioRecording = {},
                audioState = AudioState.Recorded(false, durationMs = 125000, positionMs = 100000)
            )
        }
    }

    /**
     * Same as attachmentRowDefaultLambda except the second positional flag is false.
     */
    val disabledAttachmentRowLambda: @Composable () -> Unit = {
        Box(modifier = Modifier.padding(10.dp), contentAlignment = Alignment.TopStart) {
            // In DalnoZaScreen this second flag is !isSending, so a false value matches the row
            // shown while a message is being sent.
            AddAttachmentRow(
                true, false,
                onImageAttach = {},
                onStartAudioRecording = {},
                onAudioRecordingClick = {},
                onFinishAudioRecording = {},
                onPlayStateChange = {},
                onRemoveAudioRecording = {},
                audioState = AudioState.Default
            )
        }
    }
}
