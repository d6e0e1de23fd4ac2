package de.telbevex.android.app2.view.studio_message

import android.graphics.Bitmap
import java.io.File

/** One attachment of a studio message: its local copy, and while it is being made, a placeholder. */
sealed class AttachmentItem {
    abstract val file: File

    data class ImageAttachment(override val file: File) : AttachmentItem()
    data class FileAttachment(override val file: File, override val mimeType: String) : AttachmentItem()
    data class VideoAttachment(override val file: File, val thumbnail: Bitmap?) : AttachmentItem()
    data class PhotoAttachment(override val file: File, val thumbnail: Bitmap?) : AttachmentItem()
    /** A chosen image while it is copied in. */
    data class UploadingAttachment(override val file: File) : AttachmentItem()
    /** A chosen video while it is copied in. */
    data class PendingAttachment(override val file: File) : AttachmentItem()

    open val mimeType: String get() = when (this) {
        is VideoAttachment, is PendingAttachment -> "video/mp4"
        else -> "image/jpeg"
    }
}
