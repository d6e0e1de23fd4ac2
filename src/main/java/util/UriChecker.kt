package util

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL

/** Whether a stream answers; blocks up to a few seconds, so call it off the main thread. */
object UriChecker {
    fun isAccessible(context: Context, uri: String?): Boolean = uri != null && runCatching {
        val connection = URL(uri).openConnection() as HttpURLConnection
        connection.connectTimeout = 5000
        connection.readTimeout = 5000
        try {
            connection.responseCode in 200..399
        } finally {
            connection.disconnect()
        }
    }.getOrDefault(false)
}
