/*
 * Runs AppRateDelegate and AppUpdateDelegate against the Play libraries' FakeReviewManager and
 * FakeAppUpdateManager. Two Robolectric shadows replace the factories' static create, so every
 * delegate receives the manager the test last stored in the companion field. The Play packages are
 * listed as instrumented so that Robolectric can apply those shadows to them. After each delegate
 * call the main looper is idled so the fakes' tasks complete before anything is asserted.
 */
package app.lifecycle

import android.app.Activity
import android.content.Context
import android.os.Looper
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.review.testing.FakeReviewManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The store's factories hand out the libraries' own fakes, set by the test. */
@Implements(ReviewManagerFactory::class)
class ShadowReviewManagerFactory {
    companion object {
        /**
         * lateinit: a test must assign it before a delegate asks the factory, or create throws
         * UninitializedPropertyAccessException.
         */
        lateinit var manager: ReviewManager
        @Implementation @JvmStatic fun create(context: Context) = manager
    }
}

@Implements(AppUpdateManagerFactory::class)
class ShadowAppUpdateManagerFactory {
    companion object {
        lateinit var manager: AppUpdateManager
        @Implementation @JvmStatic fun create(context: Context) = manager
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [ShadowReviewManagerFactory::class, ShadowAppUpdateManagerFactory::class],
    instrumentedPackages = ["com.google.android.play.core.review", "com.google.android.play.core.appupdate"],
)
class PlayStoreDelegatesTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun asksForAReviewFromTheTenthLaunchOn() {
        val fake = FakeReviewManager(activity)
        var requests = 0
        var launches = 0
        // Kotlin delegation forwards every call to the fake and only counts the request and launch
        // calls.
        ShadowReviewManagerFactory.manager = object : ReviewManager by fake {
            override fun requestReviewFlow() = fake.requestReviewFlow().also { requests++ }
            override fun launchReviewFlow(activity: Activity, info: ReviewInfo) = fake.launchReviewFlow(activity, info).also { launches++ }
        }
        // Each launch uses a new delegate, so the launch count is kept outside the instance; nine
        // launches bring no request.
        repeat(9) { AppRateDelegate(activity).countLaunch() }
        idle()
        assertEquals(0, requests)

        // The tenth and eleventh launches each request and launch the flow, so from the tenth
        // launch on every launch asks.
        AppRateDelegate(activity).countLaunch()
        AppRateDelegate(activity).countLaunch()
        idle()
        assertEquals(2, requests)
        assertEquals(2, launches)
    }

    @Test
    fun aDeclinedVersionIsOfferedAgainOnlyEveryThirdCheck() {
        // Version code 42 is offered as an available update.
        val store = FakeAppUpdateManager(activity).apply { setUpdateAvailable(42) }
        ShadowAppUpdateManagerFactory.manager = store
        // Each round makes a new delegate, checks, idles, notes whether the update dialog is
        // showing and, if it is, declines it.
        val prompted = (1..4).map {
            AppUpdateDelegate(activity) {}.checkUpdateAvailability()
            idle()
            store.isConfirmationDialogVisible.also { if (it) store.userRejectsUpdate() }
        }
        // Prompted on the first check, declined, silent on the second and third, prompted again on
        // the fourth; the count survives across delegate instances.
        assertEquals(listOf(true, false, false, true), prompted)
        assertFalse(store.isConfirmationDialogVisible)
    }
}
