package data

import android.content.Context
import de.telbevex.android.manager.SettingsManager

/** Reports from the device location are available while the app's location setting is on. */
class ReportRepository(private val context: Context) {
    fun isReportAvailable() = SettingsManager(context).isLocationEnable()
}
