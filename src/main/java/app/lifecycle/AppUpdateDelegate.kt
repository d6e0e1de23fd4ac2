package app.lifecycle

import android.app.Activity
import app.consent.Logger
import T5.l_2
import z6.a_2

class AppUpdateDelegate(
    private val activity: Activity,
    val onUpdateReady: () -> Unit
) {
    private val TAG = AppUpdateDelegate::class.java.simpleName
    private val updateRequestCode = 2398

    private val prefs = activity.getSharedPreferences("InAppUpdates", Activity.MODE_PRIVATE)

    private val appUpdateManager: z6.b_2 = z6.c_2.a(activity)

    /**
     * Fetched once at construction, so both check functions read the same info.
     */
    private val appUpdateInfoTask: l_2<a_2> = appUpdateManager.c()
    /**
     * Stays -1 until a check callback has run.
     */
    private var cachedVersionCode: Int = -1

    // Install status 11: downloaded, 2: downloading
    private val installStateListener = C6.b_2 { state ->
        when (state.c()) {
            11 -> onUpdateReady()
            2 -> {
                val bytesDownloaded = state.a()
                val totalBytesToDownload = state.e()
            }

            else -> {
            }
        }
    }

    fun checkUpdateAvailability() {
        appUpdateInfoTask.f { appUpdateInfo ->
            cachedVersionCode = appUpdateInfo.a()
            val status = appUpdateInfo.b()
            val availability = appUpdateInfo.e()

            // Status 11: downloaded; availability 2: update available; type 0: flexible
            when {
                (status == 11) -> onUpdateReady()
                (availability == 2 && appUpdateInfo.c(0))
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
        appUpdateInfoTask.f { appUpdateInfo ->
            cachedVersionCode = appUpdateInfo.a()
            val status = appUpdateInfo.b()
            if (status == 11) {
                onUpdateReady()
            }
        }
    }

    fun completeUpdate() {
        appUpdateManager.b()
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
    fun onActivityResult(requestCode: Int, resultCode: Int): Boolean {
        if (requestCode == updateRequestCode) {
            when (resultCode) {
                Activity.RESULT_CANCELED -> {
                    appUpdateManager.d(installStateListener)
                }

                Activity.RESULT_OK -> {
                    // Accepted; the install state listener stays registered
                }

                // In-app update failed
                1 -> {
                    appUpdateManager.d(installStateListener)
                    Logger.report(IllegalStateException("Exception while handling update flow"))
                }

                else -> {
                    appUpdateManager.d(installStateListener)
                }
            }
            return true
        }
        return false
    }

    fun registerInstallListener() {
        appUpdateManager.d(installStateListener)
    }

    private val versionKey = "lastInformedUpdateVersionCode"
    /**
     * Number of later checks skipped before the same version prompts again.
     */
    private val informedMark = 2
    private fun startImmediateUpdate(appUpdateInfo: a_2) {
        // Update type 0: flexible
        appUpdateManager.e(
            appUpdateInfo, 0, activity, updateRequestCode
        )
        // Registered after the flow starts, so a later status 11 calls onUpdateReady.
        appUpdateManager.a(installStateListener)
    }

    private fun markInformedVersion(versionCode: Int) {
        prefs.edit().putInt(versionCode.toString(), informedMark).apply()
    }

    private fun storeCount(versionCode: Int, versionCount: Int) {
        prefs.edit().putInt(versionCode.toString(), versionCount).apply()
    }
}
