package app.lifecycle

import android.app.Activity
import app.consent.Logger
import com.google.android.gms.tasks.Task
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallStateUpdatedListener

class AppUpdateDelegate(
    private val activity: Activity,
    val onUpdateReady: () -> Unit
) {
    private val TAG = AppUpdateDelegate::class.java.simpleName
    private val updateRequestCode = 2398

    private val prefs = activity.getSharedPreferences("InAppUpdates", Activity.MODE_PRIVATE)

    private val appUpdateManager: AppUpdateManager = AppUpdateManagerFactory.create(activity)

    /**
     * Fetched once at construction, so both check functions read the same info.
     */
    private val appUpdateInfoTask: Task<AppUpdateInfo> = appUpdateManager.appUpdateInfo
    /**
     * Stays -1 until a check callback has run.
     */
    private var cachedVersionCode: Int = -1

    // Install status 11: downloaded, 2: downloading
    private val installStateListener = InstallStateUpdatedListener { state ->
        when (state.installStatus()) {
            11 -> onUpdateReady()
            2 -> {
                val bytesDownloaded = state.bytesDownloaded()
                val totalBytesToDownload = state.totalBytesToDownload()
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

            // Status 11: downloaded; availability 2: update available; type 0: flexible
            when {
                (status == 11) -> onUpdateReady()
                (availability == 2 && appUpdateInfo.isUpdateTypeAllowed(0))
                -> {
                    // Skip-countdown per version code. A first check reads 0, stores 2 and
                    // prompts. The next checks store 1, then 0, and the fourth check prompts
                    // again.
                    val reason = readInformedCount(cachedVersionCode)
                    if (reason > 0) {
                        storeCount(cachedVersionCode, reason - 1)
                    } else {
                        markInformedVersion(cachedVersionCode)
                        startImmediateUpdate(appUpdateInfo)
                    }
                }
            }
        }
    }

    fun checkDownloaded() {
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            cachedVersionCode = appUpdateInfo.availableVersionCode()
            val status = appUpdateInfo.installStatus()
            if (status == 11) {
                onUpdateReady()
            }
        }
    }

    fun completeUpdate() {
        appUpdateManager.completeUpdate()
    }

    /**
     * Reads 0 for a version never stored, so the first check for it prompts.
     */
    private fun readInformedCount(versionCode: Int): Int {
        return prefs.getInt(versionCode.toString(), 0)
    }

    /**
     * Returns true only for updateRequestCode, so the caller can pass other results on.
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

                // In-app update failed
                1 -> {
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
     * Number of later checks skipped before the same version prompts again.
     */
    private val informedMark = 2
    private fun startImmediateUpdate(appUpdateInfo: AppUpdateInfo) {
        // Update type 0: flexible
        appUpdateManager.startUpdateFlowForResult(
            appUpdateInfo, 0, activity, updateRequestCode
        )
        // Registered after the flow starts, so a later status 11 calls onUpdateReady.
        appUpdateManager.registerListener(installStateListener)
    }

    private fun markInformedVersion(versionCode: Int) {
        prefs.edit().putInt(versionCode.toString(), informedMark).apply()
    }

    private fun storeCount(versionCode: Int, versionCount: Int) {
        prefs.edit().putInt(versionCode.toString(), versionCount).apply()
    }
}
