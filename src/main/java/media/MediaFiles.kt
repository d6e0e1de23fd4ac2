package media

import android.content.Context
import java.io.File

/** The app's own files for photos and videos (the camera's targets and copies of chosen media). */
object MediaFiles {
    fun createPhotoFile(context: Context): File = createFile(context, ".jpg")

    fun createVideoFile(context: Context): File = createFile(context, ".mp4")

    fun createFile(context: Context, suffix: String): File =
        File.createTempFile("media", suffix, File(context.filesDir, "media").apply { mkdirs() })
}
