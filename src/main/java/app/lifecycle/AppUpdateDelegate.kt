/*
 * Runs a flexible Play in-app update: it starts the update flow when an update is available and
 * calls onUpdateReady once the download has finished. Both check methods attach to the single
 * update-info task made at construction, so they act on that one result. A count kept per
 * available version code lets the flow start on one check and be skipped on the next two. The
 * activity has to pass its results to handleActivityResult, which keeps the install listener only
 * when the user accepted.
 */
package app.lifecycle

import android.app.Activity
import app.consent.Logger
import com.google.android.gms.tasks.Task
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.ActivityResult
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability

class AppUpdateDelegate(
    private val activity: Activity,
    val onUpdateReady: () -> Unit
) {
    private val TAG = AppUpdateDelegate::class.java.simpleName
    /**
     * Ties the started flow to its result in handleActivityResult.
     */
    private val updateRequestCode = 2398

    private val prefs = activity.getSharedPreferences("InAppUpdates", Activity.MODE_PRIVATE)

    private val appUpdateManager: AppUpdateManager = AppUpdateManagerFactory.create(activity)

    /**
     * Queried once here, so each later check listens on this same task instead of asking again.
     */
    private val appUpdateInfoTask: Task<AppUpdateInfo> = appUpdateManager.appUpdateInfo
    /**
     * Stays -1 until the first info arrives, and both checks overwrite it.
     */
    private var cachedVersionCode: Int = -1

    private val installStateListener = InstallStateUpdatedListener { state ->
        when (state.installStatus()) {
            InstallStatus.DOWNLOADED -> onUpdateReady()
            InstallStatus.DOWNLOADING -> {
            }

            else -> {
            }
        }
    }

    fun checkUpdateAvailability() {
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            cachedVersionCode = appUpdateInfo.availableVersionCode()
            val status = appUpdateInfo.installStatus()
            val availability = appUpdateInfo.updateAvailability()

            // A finished download wins over starting a new flow.
            when {
                (status == InstallStatus.DOWNLOADED) -> onUpdateReady()
                (availability == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE))
                -> {
                    // Example: the first check reads 0, stores 2 and starts the flow; the next two
                    // checks store 1 and then 0; the fourth check starts it again.
                    val skipCount = readInformedCount(cachedVersionCode)
                    if (skipCount > 0) {
                        storeCount(cachedVersionCode, skipCount - 1)
                    } else {
                        markInformedVersion(cachedVersionCode)
                        startFlexibleUpdate(appUpdateInfo)
                    }
                }
            }
        }
    }

    fun checkDownloaded() {
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            cachedVersionCode = appUpdateInfo.availableVersionCode()
            val status = appUpdateInfo.installStatus()
            if (status == InstallStatus.DOWNLOADED) {
                onUpdateReady()
            }
        }
    }

    fun completeUpdate() {
        appUpdateManager.completeUpdate()
    }

    private fun readInformedCount(versionCode: Int): Int {
        // Reads 0 when this version has no record yet.
        return prefs.getInt(versionCode.toString(), 0)
    }

    /**
     * Returns true only for the update request code, telling the caller the result was handled
     * here; every result except RESULT_OK drops the install listener.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int): Boolean {
        if (requestCode == updateRequestCode) {
            when (resultCode) {
                Activity.RESULT_CANCELED -> {
                    appUpdateManager.unregisterListener(installStateListener)
                }

                Activity.RESULT_OK -> {
                    // Accepted; the install state listener stays registered
                }

                ActivityResult.RESULT_IN_APP_UPDATE_FAILED -> {
                    appUpdateManager.unregisterListener(installStateListener)
                    Logger.report(IllegalStateException("Exception while handling update flow"))
                }

                else -> {
                    appUpdateManager.unregisterListener(installStateListener)
                }
            }
            return true
        }
        return false
    }

    fun unregisterInstallListener() {
        appUpdateManager.unregisterListener(installStateListener)
    }

    private val versionKey = "lastInformedUpdateVersionCode"
    /**
     * Written when the flow starts, so that many later checks skip it.
     */
    private val informedMark = 2
    private fun startFlexibleUpdate(appUpdateInfo: AppUpdateInfo) {
        appUpdateManager.startUpdateFlowForResult(
            appUpdateInfo, AppUpdateType.FLEXIBLE, activity, updateRequestCode
        )
        // Registered after the flow starts, so a later DOWNLOADED status calls onUpdateReady.
        appUpdateManager.registerListener(installStateListener)
    }

    private fun markInformedVersion(versionCode: Int) {
        prefs.edit().putInt(versionCode.toString(), informedMark).apply()
    }

    private fun storeCount(versionCode: Int, versionCount: Int) {
        prefs.edit().putInt(versionCode.toString(), versionCount).apply()
    }
}
