package composable.singletons

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import de.telbevex.android.app2.R
import de.telbevex.android.app2.view.studio_message.AttachmentState
import java.io.File
import Nb.a_2

/**
 * Each property is built once when the object initialises, so the same lambda instance is handed
 * out on every use rather than a new one per composition.
 */
object ComposableSingletons {
    val attachmentIconLambda: @Composable () -> Unit = {
        Icon(
            painter = painterResource(2131231140),
            contentDescription = null,
            modifier = Modifier.padding(5.dp)
        )
    }

    val attachmentTextLambda: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.supportedFilesTooltip),
            color = Color.White,
            textAlign = TextAlign.Center
        )
    }

    /**
     * The receiver is TooltipBoxScope because tooltipTrigger() is only available there; it marks
     * this icon as the anchor of its tooltip. The opt-in is needed because that scope is
     * experimental Material3 API.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    val tooltipLambda: @Composable TooltipBoxScope.() -> Unit = {
        Icon(
            imageVector = a_2.a(Z.a_2.b_2.a),
            contentDescription = null,
            modifier = Modifier
                .tooltipTrigger()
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
            AddAttachmentRow(
                true, true,
                onClick = {},
                onLongClick = {},
                onAttachmentClick = {},
                onRemoveAttachment = {},
                onMultipleAttachmentsSelected = {},
                onAddAttachmentDisabled = {},
                sobAttachmentInteraction = AttachmentState.Empty
            )
        }
    }

    val attachmentRowLimitLambda: @Composable () -> Unit = {
        Box(modifier = Modifier.padding(10.dp), contentAlignment = Alignment.TopStart) {
            AddAttachmentRow(
                true, true,
                onClick = {},
                onLongClick = {},
                onAttachmentClick = {},
                onRemoveAttachment = {},
                onMultipleAttachmentsSelected = {},
                onAddAttachmentDisabled = {},
                sobAttachmentInteraction = AttachmentState.Limit(125000)
            )
        }
    }

    /**
     * Attached with size 100000 against limit 125000 gives a file at 80% of the limit. The limit
     * matches the one in attachmentRowLimitLambda.
     */
    val fileAttachmentLambda: @Composable () -> Unit = {
        Box(modifier = Modifier.padding(10.dp), contentAlignment = Alignment.TopStart) {
            val file = File("")
            AddAttachmentRow(
                true, true,
                onClick = {},
                onLongClick = {},
                onAttachmentClick = {},
                onRemoveAttachment = {},
                onMultipleAttachmentsSelected = {},
                onAddAttachmentDisabled = {},
                sobAttachmentInteraction = AttachmentState.Attached(file, limit = 125000, size = 100000)
            )
        }
    }

    /**
     * Same state as fileAttachmentLambda; only the first positional flag is false.
     */
    val disabledFileAttachmentLambda: @Composable () -> Unit = {
        Box(modifier = Modifier.padding(10.dp), contentAlignment = Alignment.TopStart) {
            val file = File("")
            AddAttachmentRow(
                false, true,
                onClick = {},
                onLongClick = {},
                onAttachmentClick = {},
                onRemoveAttachment = {},
                onMultipleAttachmentsSelected = {},
                onAddAttachmentDisabled = {},
                sobAttachmentInteraction = AttachmentState.Attached(file, limit = 125000, size = 100000)
            )
        }
    }

    /**
     * Same as attachmentRowDefaultLambda except the second positional flag is false.
     */
    val disabledAttachmentRowLambda: @Composable () -> Unit = {
        Box(modifier = Modifier.padding(10.dp), contentAlignment = Alignment.TopStart) {
            AddAttachmentRow(
                true, false,
                onClick = {},
                onLongClick = {},
                onAttachmentClick = {},
                onRemoveAttachment = {},
                onMultipleAttachmentsSelected = {},
                onAddAttachmentDisabled = {},
                sobAttachmentInteraction = AttachmentState.Empty
            )
        }
    }
}
