package util

import android.net.Uri

object AssetUtils {
    /** The URI of the app's asset at [path] (e.g. ringtones/Standard.wav). */
    @JvmStatic
    fun toUri(path: String): Uri = Uri.parse("file:///android_asset/$path")
}
