package settings

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import de.telbevex.android.app2.R
import de.telbevex.android.manager.SettingsManager

/**
 * Asks whether the app may use the device location (the app's own location setting). show(true)
 * offers to switch it on, show(false) to switch it off; the answer is saved and announced to the
 * screens that follow the setting.
 */
class SettingsDialogBuilder(private val context: Context) {
    fun show(enable: Boolean) {
        AlertDialog.Builder(context)
            .setMessage(if (enable) R.string.location_dialog_message else R.string.traffic_turned_off_warning)
            .setPositiveButton(R.string.yes) { _, _ ->
                SettingsManager(context).setLocationState(enable)
                context.sendBroadcast(
                    Intent(SettingsManager.SETTINGS_CHANGE).setPackage(context.packageName).putExtra("command", "is_location_enable")
                )
            }
            .setNegativeButton(R.string.no, null)
            .show()
    }
}
