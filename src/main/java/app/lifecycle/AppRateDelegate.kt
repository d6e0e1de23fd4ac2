/*
 * Counts app launches in private shared preferences and, from the tenth launch on, asks the Play
 * review API for review info and then launches the in-app review flow. countLaunch is the entry
 * point and calls requestReview itself. A failed info request is logged and reported, while the
 * outcome of the launched flow is ignored.
 */
package app.lifecycle

import android.app.Activity
import android.util.Log
import app.consent.Logger
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory

class AppRateDelegate(val activity: Activity) {
    val TAG: String = AppRateDelegate::class.java.simpleName
    private val launchCounterKey = "new_app_launch_counter"

    private val reviewManager = ReviewManagerFactory.create(activity)

    private fun requestReview() {
        val reviewFlow: Task<ReviewInfo> =
            reviewManager.requestReviewFlow()
        reviewFlow.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val reviewInfo: ReviewInfo = task.result
                val launchFlow = reviewManager.launchReviewFlow(activity, reviewInfo)
                // Nothing to do once the review flow has finished
                launchFlow.addOnCompleteListener { }
            } else {
                Log.w(
                    TAG,
                    "startReviewFlow: requestReviewFlow().completed. fail", task.exception
                )
                Logger.report(IllegalStateException("Failed to request a review flow", task.exception))
            }
        }
    }

    fun countLaunch() {
        val prefs = activity.getSharedPreferences("EVALUATION_SETTINGS", Activity.MODE_PRIVATE)
        // A missing counter reads as 1, so the first launch sees 1 and the tenth sees 10, the
        // first count that requests a review.
        val currentCount = prefs.getInt(launchCounterKey, 1)
        if (currentCount >= 10) {
            requestReview()
        }
        prefs.edit().putInt(launchCounterKey, currentCount + 1).apply()
    }
}
