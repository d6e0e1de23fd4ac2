package utils

import android.content.Context
import android.net.Uri
import androidx.annotation.DrawableRes

object UriUtils {
    /** The android.resource URI of one of the app's drawables, for image loaders that take URIs. */
    fun resourceUri(context: Context, @DrawableRes id: Int): Uri = Uri.parse("android.resource://${context.packageName}/$id")
}
