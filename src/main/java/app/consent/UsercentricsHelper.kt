package app.consent

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.toArgb
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.usercentrics.sdk.UsercentricsOptions
import com.usercentrics.sdk.UsercentricsReadyStatus
import com.usercentrics.sdk.UsercentricsServiceConsent
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import z8.F_2
import z8.K_2
import z8.L_2
import z8.N_2
import z8.O_2
import z8.e_2
import z8.j_2
import z8.p_2

object UsercentricsHelper {

    enum class ConsentStatus {
        APPROVED,
        DECLINED,
        UNDEFINED
    }

    private val TAG = UsercentricsHelper::class.java.simpleName

    private val primaryColor = Color(0xFF54B983)
    private val secondaryColor = Color(0xFF303030)
    private val accentColor = Color(0xFFF5F5F5)
    private val textColor = Color.White
    private val disabledColor = Color.Black

    /**
     * Compose state, so composables that read getConsentStatus() recompose when Maps consent
     * changes. It stays UNDEFINED until the first consent list is applied.
     */
    private val consentState = mutableStateOf(ConsentStatus.UNDEFINED)
    private var googleMapsPlacesStatus = ConsentStatus.UNDEFINED
    var crashlyticsStatus = ConsentStatus.UNDEFINED

    /**
     * compositeOver turns the translucent colour into an opaque one. Black at 0.38 over white
     * gives 0.62 × 255 ≈ 158, so 0xFF9E9E9E.
     */
    val defaultSettings = p_2(
        null,
        null,
        null,
        null,
        primaryColor.toArgb(),
        null,
        K_2(
            primaryColor.copy(alpha = 0.54f).toArgb(),
            disabledColor.copy(alpha = 0.38f).toArgb(),
            disabledColor.copy(alpha = 0.38f).compositeOver(textColor).toArgb(),
            primaryColor.toArgb(),
            textColor.toArgb(),
            textColor.copy(alpha = 0.38f).compositeOver(textColor).toArgb()
        )
    )

    /**
     * Deny and accept share the first row and save sits alone in the second. Both settings layers
     * reuse this one layout.
     */
    private val consentLayers = run {
        val denyAllButton = z8.i_2(
            j_2.DENY_ALL,
            null,
            null,
            secondaryColor.toArgb(),
            accentColor.toArgb()
        )
        val acceptAllButton = z8.i_2(
            j_2.ACCEPT_ALL,
            null,
            null,
            secondaryColor.toArgb(),
            primaryColor.toArgb()
        )
        val saveButton = z8.i_2(
            j_2.SAVE,
            null,
            null,
            secondaryColor.toArgb(),
            accentColor.toArgb()
        )

        z8.h_2.b_2(
            listOf(
                listOf(denyAllButton, acceptAllButton),
                listOf(saveButton)
            )
        )
    }

    private val settings = e_2(
        null,
        z8.o_2(null, null, null, null, consentLayers),
        F_2(consentLayers, true)
    )

    private fun applyConsentStatuses(userResponse: List<UsercentricsServiceConsent>) {
        userResponse.forEach { serviceConsent ->
            serviceConsent.b()
            serviceConsent.c()
        }

        // Only the Google Maps result goes into Compose state. The other two are plain fields that
        // nothing observes.
        setGoogleMapsStatus(findConsentStatus(userResponse, "Google Maps"))
        googleMapsPlacesStatus = findConsentStatus(userResponse, "Google Maps Places")
        // Crashlytics collection is switched below: only APPROVED enables it, so a missing entry
        // turns it off too.
        crashlyticsStatus = findConsentStatus(userResponse, "Firebase Crashlytics")

        // Use crash consent
        if (crashlyticsStatus == ConsentStatus.APPROVED) {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
        } else {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false)
        }
    }

    private fun findConsentStatus(consents: List<UsercentricsServiceConsent>, serviceName: String): ConsentStatus {
        // A missing service, a null value or false all give DECLINED, so this never returns
        // UNDEFINED. Names match ignoring case.
        return consents.find { it.b().equals(serviceName, true) }?.c().let {
            when (it) {
                true -> ConsentStatus.APPROVED
                else -> ConsentStatus.DECLINED
            }
        }
    }

    fun getConsentStatus(): ConsentStatus = consentState.value

    fun getMapsPlacesStatus(): ConsentStatus = googleMapsPlacesStatus

    private fun setGoogleMapsStatus(consentStatus: ConsentStatus) {
        consentState.value = consentStatus
    }

    @JvmStatic
    fun initialize(context: Context) {
        L_2.b(context, createOptions(context))
    }

    @JvmStatic
    fun createOptions(context: Context): UsercentricsOptions {
        // The settings id comes from resources. The default language is German and the logger is
        // off.
        return UsercentricsOptions(
            settingsId = context.getString(R.string.usercentrics_id),
            defaultLanguage = "de",
            loggerLevel = X8.c_2.NONE
        )
    }

    @JvmStatic
    fun showFirstLayerIfNeeded(context: Context) {
        L_2.c(
            { ucReadyStatus: UsercentricsReadyStatus ->
                if (ucReadyStatus.c()) {
                    // When c() is true, statuses are applied only after the user answers the
                    // second layer. Otherwise the stored consents are applied at once.
                    showSecondLayer(context)
                } else {
                    applyConsentStatuses(ucReadyStatus.b())
                }
            },
            { ucError: L8.h_2 ->
                FirebaseCrashlytics.getInstance().recordException(IllegalStateException("showFirstLayerIfNeeded: Error initializing usercentrics: ${ucError.message}", ucError.cause))
            }
        )
    }

    private fun openSettings(context: Context) {
        // Null means the settings closed without a consent list; the statuses then stay unchanged.
        N_2(context, settings).m { returnValue: O_2? ->
            returnValue?.a()?.let { userResponse: List<UsercentricsServiceConsent> ->
                applyConsentStatuses(
                    userResponse
                )
            }
        }
    }

    /**
     * Suspends until L_2.c calls one of its callbacks. It returns true once the settings are
     * opened, not once the user answers, and false on an init error.
     */
    suspend fun showDetailedIfReady(context: Context): Boolean = suspendCoroutine { cont ->
        L_2.c(
            { _: UsercentricsReadyStatus ->
                openSettings(context)
                cont.resume(true)
            },
            { ucError: L8.h_2 ->
                FirebaseCrashlytics.getInstance().recordException(IllegalStateException("showDetailedIfReady: Error initializing usercentrics: ${ucError.message}", ucError.cause))
                cont.resume(false)
            }
        )
    }

    private fun showSecondLayer(context: Context) {
        // The result is applied the same way as in openSettings.
        N_2(context, settings).l { returnValue: O_2? ->
            returnValue?.a()?.let { userResponse: List<UsercentricsServiceConsent> ->
                applyConsentStatuses(
                    userResponse
                )
            }
        }
    }
}
