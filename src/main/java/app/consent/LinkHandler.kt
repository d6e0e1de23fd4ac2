package app.consent

import android.content.Context
import android.content.Intent
import de.telbevex.android.app2.R
import model.Channel
import util.UrlOpener

object LinkHandler {
    /** Shares the channel's link (https://<main_url>/share/<channel id>), which opens that channel in the app. */
    fun shareStation(context: Context, channel: Channel?) {
        channel ?: return
        val link = "https://${context.getString(R.string.main_url)}/share/${channel.id}"
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "${channel.name} $link")
        context.startActivity(Intent.createChooser(send, channel.name))
    }

    /** Opens [url] outside the app, as the app's other external links open. */
    fun openLink(context: Context, url: String) = UrlOpener.open(context, url)
}
