package app.lifecycle

import android.app.Activity
import android.util.Log
import app.consent.Logger
import F6.b_2
import F6.d_2
import T5.l_2

class AppRateDelegate(val activity: Activity) {
    val TAG: String = AppRateDelegate::class.java.simpleName
    private val launchCounterKey = "new_app_launch_counter"

    private val reviewManager = d_2.a(activity)

    private fun requestReview() {
        val reviewFlow: l_2<b_2> =
            reviewManager.b()
        // A failed task logs with TAG and also reports through Logger.
        reviewFlow.b { task ->
            if (task.q()) {
                val reviewInfo: b_2 = task.m()
                val launchFlow = reviewManager.a(activity, reviewInfo)
                // Nothing to do once the review flow has finished
                launchFlow.b { }
            } else {
                Log.w(
                    TAG,
                    "startReviewFlow: requestReviewFlow().completed. fail", task.l()
                )
                Logger.report(IllegalStateException("Failed to request a review flow", task.l()))
            }
        }
    }

    fun countLaunch() {
        val prefs = activity.getSharedPreferences("EVALUATION_SETTINGS", Activity.MODE_PRIVATE)
        // The counter starts at 1, so the tenth call is the first to request a review.
        val currentCount = prefs.getInt(launchCounterKey, 1)
        // Nothing here resets the counter, so every call from then on requests again.
        if (currentCount >= 10) {
            requestReview()
        }
        // apply() writes in the background, and the count rises even when a review was requested.
        prefs.edit().putInt(launchCounterKey, currentCount + 1).apply()
    }
}
