package dalnoza

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts.PickMultipleVisualMedia
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia

/** The system photo picker for images and videos, at most the given number of items each time. */
class MediaPicker(
    activity: ComponentActivity,
    onImagesAdded: (List<Uri>) -> Unit,
    onVideosAdded: (List<Uri>) -> Unit,
) {
    private var maxItems = 1

    /** PickMultipleVisualMedia takes its limit once; this one asks the picker for the current one. */
    private inner class Picker : PickMultipleVisualMedia() {
        override fun createIntent(context: Context, input: PickVisualMediaRequest): Intent =
            super.createIntent(context, input).apply {
                if (maxItems > 1) putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, maxItems) else removeExtra(MediaStore.EXTRA_PICK_IMAGES_MAX)
            }
    }

    private val images = activity.registerForActivityResult(Picker()) { if (it.isNotEmpty()) onImagesAdded(it) }
    private val videos = activity.registerForActivityResult(Picker()) { if (it.isNotEmpty()) onVideosAdded(it) }

    fun openImagePicker(maxItems: Int) {
        this.maxItems = maxItems
        images.launch(PickVisualMediaRequest(PickVisualMedia.ImageOnly))
    }

    fun openVideoPicker(maxItems: Int) {
        this.maxItems = maxItems
        videos.launch(PickVisualMediaRequest(PickVisualMedia.VideoOnly))
    }
}
