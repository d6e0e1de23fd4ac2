package de.telbevex.android.app2.view.studio_message

/** The attachments of a studio message; more can be added while there are fewer than [maxCount]. */
data class MediaAttachmentsState(val attachments: List<AttachmentItem>, val maxCount: Int) {
    val isEnabled: Boolean get() = attachments.size < maxCount
}
