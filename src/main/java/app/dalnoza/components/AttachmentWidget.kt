/*
 * Renders one attachment as a white rounded card holding a row with a 60x50 preview slot, a label
 * and size column, and a remove button. The card branches on the AttachmentItem subtype three
 * times: once for the preview, once for the label string and once for the byte size. Image and
 * file items load their file through Coil from a file Uri. Video and photo items show their
 * thumbnail bitmap, and uploading or pending items show a spinner. Removal is only reported
 * through onAttachmentRemove, and the caller keeps the list.
 */
package app.dalnoza.components

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import de.telbevex.android.app2.view.studio_message.AttachmentItem
import de.telbevex.android.app2.view.studio_message.AttachmentItem.FileAttachment
import de.telbevex.android.app2.view.studio_message.AttachmentItem.ImageAttachment
import de.telbevex.android.app2.view.studio_message.AttachmentItem.PendingAttachment
import de.telbevex.android.app2.view.studio_message.AttachmentItem.PhotoAttachment
import de.telbevex.android.app2.view.studio_message.AttachmentItem.UploadingAttachment
import de.telbevex.android.app2.view.studio_message.AttachmentItem.VideoAttachment
import java.io.File
import kotlin.math.roundToInt

/**
 * Three FileAttachments on the relative paths "1" to "3". Unless such files exist, File.length()
 * returns 0 for them, so each card would show "0.0 MB".
 */
val previewAttachments = listOf(
    FileAttachment(File("1"), "image/jpeg"),
    FileAttachment(File("2"), "image/jpeg"),
    FileAttachment(File("3"), "image/jpeg")
)

/**
 * Stateless: enabled is used only by the remove button, and the item is passed back unchanged to
 * onAttachmentRemove.
 */
@Composable
fun AttachmentWidget(
    modifier: Modifier = Modifier,
    enabled: Boolean,
    item: AttachmentItem,
    onAttachmentRemove: (AttachmentItem) -> Unit
) {
    Surface(
        modifier = modifier.wrapContentSize(),
        shape = RoundedCornerShape(5.dp),
        color = Color.White,
        elevation = 2.dp
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            when (item) {
                is ImageAttachment -> ImagePreview(uri = Uri.fromFile(item.file))
                is FileAttachment -> ImagePreview(uri = Uri.fromFile(item.file))
                is VideoAttachment -> BitmapPreview(bitmap = item.thumbnail)
                is PhotoAttachment -> BitmapPreview(bitmap = item.thumbnail)
                is UploadingAttachment -> ProgressPreview()
                is PendingAttachment -> ProgressPreview()
            }

            // weight(3f) makes this the only weighted child of the Row, so the column takes all
            // the width left after the preview and the button.
            Column(modifier = Modifier
                .fillMaxHeight()
                .weight(3f)
                .padding(vertical = 5.dp)
            ) {
                Text(
                    text = when (item) {
                        is ImageAttachment -> stringResource(2131886548)
                        is FileAttachment -> stringResource(2131886721)
                        is VideoAttachment -> stringResource(2131886865)
                        is PhotoAttachment -> stringResource(2131886866)
                        is UploadingAttachment -> stringResource(2131886548)
                        is PendingAttachment -> stringResource(2131886865)
                    },
                    style = MaterialTheme.typography.subtitle2)
                // Takes up the free height so the size text sits at the bottom of the column,
                // under the label.
                Spacer(modifier = Modifier.weight(1f))

                // -1 marks items without a file
                val size = when (item) {
                    is ImageAttachment -> item.file.length()
                    is FileAttachment -> item.file.length()
                    is VideoAttachment -> item.file.length()
                    is PhotoAttachment -> item.file.length()
                    is UploadingAttachment -> -1L
                    is PendingAttachment -> -1L
                }
                if (size != -1L) {
                    // Decimal megabytes rounded to one place: 2,345,678 bytes gives 2.345678 * 10
                    // = 23.46, which rounds to 23 and prints as 2.3 MB.
                    Text(text = "${((size / 1000000f)*10).roundToInt() / 10f} MB",
                        style = MaterialTheme.typography.subtitle2)
                }
            }

            // The same removeIconLambda instance is passed on every recomposition.
            IconButton(
                onClick = { onAttachmentRemove(item) },
                enabled = enabled,
                content = AttachmentWidgetLambdas.removeIconLambda
            )
        }
    }
}

@Composable
private fun EmptyPreview(modifier: Modifier = Modifier) {
    // Keeps the 60x50 footprint of the image previews, so the card keeps its size when a thumbnail
    // is missing.
    Box(
        modifier
            .height(50.dp)
            .width(60.dp))
}

@Composable
private fun ImagePreview(modifier: Modifier = Modifier, uri: Uri) {
    val context = LocalContext.current
    AsyncImage(
        model = ImageRequest.Builder(context)
            .data(uri)
            .crossfade(true)
            .build(),
        contentDescription = null,
        contentScale = ContentScale.Crop,
        modifier = modifier
            .height(50.dp)
            .width(60.dp)
            .padding(6.dp)
    )

}

@Composable
private fun ProgressPreview(modifier: Modifier = Modifier) {
    Box {
        // The caller's modifier goes to the indicator, not to the Box, and the spinner is 50dp
        // wide, narrower than the 60dp image slots.
        CircularProgressIndicator(
            modifier = modifier
                .align(Alignment.Center)
                .height(50.dp)
                .width(50.dp)
                .padding(10.dp)
        )
    }
}

@Composable
private fun BitmapPreview(modifier: Modifier = Modifier, bitmap: Bitmap?) {
    // A null thumbnail shows the empty slot. Otherwise Coil loads the bitmap with a crossfade and
    // crops it into the slot.
    if (bitmap != null) {
        val context = LocalContext.current
        AsyncImage(
            model = ImageRequest.Builder(context)
                .data(bitmap)
                .crossfade(true)
                .build(),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = modifier
                .height(50.dp)
                .width(60.dp)
                .padding(5.dp)
        )

    } else
        EmptyPreview()
}
