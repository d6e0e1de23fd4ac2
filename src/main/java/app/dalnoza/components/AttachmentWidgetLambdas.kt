/*
 * Holds the remove button's close icon as one composable lambda kept in an object, so
 * AttachmentWidget reuses a single instance.
 */
package app.dalnoza.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import theme.IconColors

object AttachmentWidgetLambdas {
    /**
     * Drawn at 30dp with the theme's remove tint, and the content description is fixed English
     * text.
     */
    val removeIconLambda: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Close,
            contentDescription = "Remove attachment",
            modifier = Modifier.size(30.dp),
            tint = IconColors.removeIconTint()
        )
    }
}
