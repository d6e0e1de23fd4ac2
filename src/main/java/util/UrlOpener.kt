package util

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Opens a web address outside the app, in the browser the user has chosen. */
object UrlOpener {
    fun open(context: Context, url: String) =
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

    fun openExternal(context: Context, url: String?) {
        if (url != null) open(context, url)
    }
}
