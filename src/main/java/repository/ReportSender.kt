/*
 * Builds a form-encoded POST body from the report fields, the sender's saved details and the
 * current time. It posts the body on the IO dispatcher and maps the HTTP status to a ReportResult.
 * The whole exchange runs inside one withContext block, so the caller only suspends and never
 * blocks its own thread.
 */
package repository

import android.content.Context
import de.telbevex.android.app2.R
import de.telbevex.android.manager.SettingsManager
import de.telbevex.android.utils.Utils
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import model.ReportType

/** How the report receiver answered: taken, refused as the device's second within 5 minutes, or failed. */
enum class ReportResult { Added, Limit5Min, Fail }

/**
 * Sends a traffic report to the station's report receiver (traffic_url + iphone.php, or the system
 * property traffic.url), as the form the old app sent, with the sender's details from the settings.
 */
class ReportSender(private val context: Context) {

    suspend fun send(type: ReportType, address: String, direction: String, description: String, allowedSpeed: String): ReportResult =
        withContext(Dispatchers.IO) {
            val settings = SettingsManager(context)
            // Only values are URL-encoded and keys go in as written. For example, the description
            // "a b&c" becomes Beschreibung=a+b%26c, so an & in user text cannot split the form
            // into extra fields.
            val form = listOf(
                "DeviceId" to Utils.Installation.id(context),
                "Telefon" to settings.telephoneForInfo,
                "Zeitpunkt" to SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.getDefault()).format(Date()),
                "Richtung" to direction,
                "Beschreibung" to description,
                "Art" to type.code.toString(),
                "Adresse" to address,
                "Vorname" to settings.name,
                "Nachname" to settings.surname,
                "Wohnort" to settings.userResidence,
                "Tempolimit" to allowedSpeed,
                "Sender" to context.getString(R.string.app_name),
            ).joinToString("&") { (key, value) -> key + "=" + URLEncoder.encode(value, "UTF-8") }
            // The base URL from either source must end with a slash, because iphone.php is
            // appended directly without a separator.
            val url = System.getProperty("traffic.url", context.getString(R.string.traffic_url)) + "iphone.php"
            try {
                // A malformed URL or a failed connection throws IOException, which the outer catch
                // turns into Fail.
                val connection = URL(url).openConnection() as HttpURLConnection
                try {
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    // The body has to be written before responseCode is read, because reading
                    // responseCode sends the request and waits for the answer.
                    connection.outputStream.use { it.write(form.toByteArray()) }
                    // Only status 200 counts as Added. Any other success code, such as 201, falls
                    // through to Fail.
                    when (connection.responseCode) {
                        HttpURLConnection.HTTP_OK -> ReportResult.Added
                        429 -> ReportResult.Limit5Min
                        else -> ReportResult.Fail
                    }
                } finally {
                    // Runs after the status has been read, and also when writing the body throws.
                    connection.disconnect()
                }
            } catch (e: IOException) {
                ReportResult.Fail
            }
        }
}
