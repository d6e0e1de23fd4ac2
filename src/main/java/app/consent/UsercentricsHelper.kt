/*
 * Wraps the Usercentrics consent SDK: it sets up the SDK, styles and shows its consent banner, and
 * turns each user answer into a per-service ConsentStatus. Every path that yields consents,
 * whether stored or just answered, ends in applyConsentStatuses. That method updates the Google
 * Maps, Maps Places and Crashlytics statuses and switches Crashlytics collection on or off. The
 * show methods wait on Usercentrics.isReady, so they act only after the SDK set up by initialize
 * reports ready or an error. The Maps status lives in Compose state, so UI reading
 * getConsentStatus recomposes when it changes.
 */
package app.consent

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.toArgb
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.usercentrics.sdk.BannerSettings
import com.usercentrics.sdk.ButtonLayout
import com.usercentrics.sdk.ButtonSettings
import com.usercentrics.sdk.ButtonType
import com.usercentrics.sdk.FirstLayerStyleSettings
import com.usercentrics.sdk.GeneralStyleSettings
import com.usercentrics.sdk.SecondLayerStyleSettings
import com.usercentrics.sdk.ToggleStyleSettings
import com.usercentrics.sdk.Usercentrics
import com.usercentrics.sdk.UsercentricsBanner
import com.usercentrics.sdk.UsercentricsConsentUserResponse
import com.usercentrics.sdk.UsercentricsOptions
import com.usercentrics.sdk.UsercentricsReadyStatus
import com.usercentrics.sdk.UsercentricsServiceConsent
import com.usercentrics.sdk.errors.UsercentricsError
import com.usercentrics.sdk.models.common.UsercentricsLoggerLevel
import de.telbevex.android.app2.R
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object UsercentricsHelper {

    /**
     * UNDEFINED holds only until consents are first applied, because findConsentStatus returns
     * only APPROVED or DECLINED.
     */
    enum class ConsentStatus {
        APPROVED,
        DECLINED,
        UNDEFINED
    }

    private val TAG = UsercentricsHelper::class.java.simpleName

    /**
     * ARGB literals with full alpha; each is converted with toArgb wherever the SDK takes a color
     * as an Int.
     */
    private val primaryColor = Color(0xFF54B983)
    private val secondaryColor = Color(0xFF303030)
    private val accentColor = Color(0xFFF5F5F5)
    private val textColor = Color.White
    private val disabledColor = Color.Black

    /**
     * Compose state, so composables reading getConsentStatus recompose when it changes; the two
     * statuses below are plain fields and trigger no recomposition.
     */
    private val consentState = mutableStateOf(ConsentStatus.UNDEFINED)
    private var googleMapsPlacesStatus = ConsentStatus.UNDEFINED
    var crashlyticsStatus = ConsentStatus.UNDEFINED

    /**
     * Toggle colors derive from the palette; compositeOver flattens a translucent color onto white
     * into an opaque one, e.g. black at alpha 0.38 over white gives each channel 255 × 0.62 ≈ 158,
     * an opaque gray, while white over white stays white.
     */
    val defaultSettings = GeneralStyleSettings(
        tabColor = primaryColor.toArgb(),
        toggleStyleSettings = ToggleStyleSettings(
            primaryColor.copy(alpha = 0.54f).toArgb(),
            disabledColor.copy(alpha = 0.38f).toArgb(),
            disabledColor.copy(alpha = 0.38f).compositeOver(textColor).toArgb(),
            primaryColor.toArgb(),
            textColor.toArgb(),
            textColor.copy(alpha = 0.38f).compositeOver(textColor).toArgb()
        )
    )

    /**
     * One grid shared by both banner layers: deny-all and accept-all side by side in the first
     * row, save alone in the second.
     */
    private val buttonLayout = run {
        val denyAllButton = ButtonSettings(
            type = ButtonType.DENY_ALL,
            textColor = secondaryColor.toArgb(),
            backgroundColor = accentColor.toArgb()
        )
        val acceptAllButton = ButtonSettings(
            type = ButtonType.ACCEPT_ALL,
            textColor = secondaryColor.toArgb(),
            backgroundColor = primaryColor.toArgb()
        )
        val saveButton = ButtonSettings(
            type = ButtonType.SAVE,
            textColor = secondaryColor.toArgb(),
            backgroundColor = accentColor.toArgb()
        )

        ButtonLayout.Grid(
            listOf(
                listOf(denyAllButton, acceptAllButton),
                listOf(saveButton)
            )
        )
    }

    /**
     * Built once and reused by every banner that openSettings and showFirstLayer create.
     */
    private val settings = BannerSettings(
        generalStyleSettings = null,
        firstLayerStyleSettings = FirstLayerStyleSettings(buttonLayout = buttonLayout),
        secondLayerStyleSettings = SecondLayerStyleSettings(buttonLayout, true)
    )

    /**
     * Recomputes all three statuses from one consent list, so a service missing from that list
     * becomes DECLINED even if it was approved before.
     */
    private fun applyConsentStatuses(userResponse: List<UsercentricsServiceConsent>) {
        // Written through setGoogleMapsStatus so the change lands in the Compose state.
        setGoogleMapsStatus(findConsentStatus(userResponse, "Google Maps"))
        googleMapsPlacesStatus = findConsentStatus(userResponse, "Google Maps Places")
        crashlyticsStatus = findConsentStatus(userResponse, "Firebase Crashlytics")

        // Use crash consent
        if (crashlyticsStatus == ConsentStatus.APPROVED) {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
        } else {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false)
        }
    }

    /**
     * Matches dataProcessor case-insensitively and takes the first hit. A missing service yields
     * null and a refused one yields false, and both map to DECLINED; for example, "google maps"
     * with status true yields APPROVED.
     */
    private fun findConsentStatus(consents: List<UsercentricsServiceConsent>, serviceName: String): ConsentStatus {
        // Plain let rather than ?.let, so the when also receives null and maps it to DECLINED.
        return consents.find { it.dataProcessor.equals(serviceName, true) }?.status.let {
            when (it) {
                true -> ConsentStatus.APPROVED
                else -> ConsentStatus.DECLINED
            }
        }
    }

    fun getConsentStatus(): ConsentStatus = consentState.value

    fun getMapsPlacesStatus(): ConsentStatus = googleMapsPlacesStatus

    /**
     * Public, so callers outside the consent flow can also change the Maps status the UI observes.
     */
    fun setGoogleMapsStatus(consentStatus: ConsentStatus) {
        consentState.value = consentStatus
    }

    @JvmStatic
    fun initialize(context: Context) {
        // Options come from createOptions, so the settings ID resource is read at this point.
        Usercentrics.initialize(context, createOptions(context))
    }

    @JvmStatic
    fun createOptions(context: Context): UsercentricsOptions {
        return UsercentricsOptions(
            settingsId = context.getString(R.string.usercentrics_id),
            defaultLanguage = "de",
            loggerLevel = UsercentricsLoggerLevel.NONE
        )
    }

    @JvmStatic
    fun showFirstLayerIfNeeded(context: Context) {
        Usercentrics.isReady(
            { ucReadyStatus: UsercentricsReadyStatus ->
                if (ucReadyStatus.shouldCollectConsent) {
                    // When consent must be collected, statuses are applied only after the user answers the
                    // first layer. Otherwise the stored consents are applied at once.
                    showFirstLayer(context)
                } else {
                    applyConsentStatuses(ucReadyStatus.consents)
                }
            },
            { ucError: UsercentricsError ->
                FirebaseCrashlytics.getInstance().recordException(IllegalStateException("showFirstLayerIfNeeded: Error initializing usercentrics: ${ucError.message}", ucError.cause))
            }
        )
    }

    /**
     * Opens the second, detailed layer; a null response or null consents leaves every status
     * unchanged.
     */
    private fun openSettings(context: Context) {
        UsercentricsBanner(context, settings).showSecondLayer { returnValue: UsercentricsConsentUserResponse? ->
            returnValue?.consents?.let { userResponse: List<UsercentricsServiceConsent> ->
                applyConsentStatuses(
                    userResponse
                )
            }
        }
    }

    /**
     * Suspends until Usercentrics.isReady calls one of its callbacks. It returns true once the settings are
     * opened, not once the user answers, and false on an init error.
     */
    suspend fun showDetailedIfReady(context: Context): Boolean = suspendCoroutine { cont ->
        Usercentrics.isReady(
            { _: UsercentricsReadyStatus ->
                openSettings(context)
                cont.resume(true)
            },
            { ucError: UsercentricsError ->
                FirebaseCrashlytics.getInstance().recordException(IllegalStateException("showDetailedIfReady: Error initializing usercentrics: ${ucError.message}", ucError.cause))
                // The caller gets false, and the settings are not opened.
                cont.resume(false)
            }
        )
    }

    /**
     * Same handling as openSettings but for the first layer; only a non-null response with
     * consents updates the statuses.
     */
    private fun showFirstLayer(context: Context) {
        UsercentricsBanner(context, settings).showFirstLayer { returnValue: UsercentricsConsentUserResponse? ->
            returnValue?.consents?.let { userResponse: List<UsercentricsServiceConsent> ->
                applyConsentStatuses(
                    userResponse
                )
            }
        }
    }
}
