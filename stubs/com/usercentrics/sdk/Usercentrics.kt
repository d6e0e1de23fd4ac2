// Stand-in for the Usercentrics consent SDK (not served by any registry): only the members the app
// calls. It keeps one consent per service of the settings (stored on the device), gives none until
// the user answers, and asks through a plain dialog instead of the SDK's banner.
package com.usercentrics.sdk

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import com.usercentrics.sdk.errors.UsercentricsError

object Usercentrics {
    /** The services the settings configure (the SDK loads them from its server for the settings id). */
    val services = listOf("Google Maps", "Google Maps Places", "Firebase Crashlytics")

    private var prefs: SharedPreferences? = null

    fun initialize(context: Context, options: UsercentricsOptions) {
        prefs = context.applicationContext.getSharedPreferences("usercentrics_" + options.settingsId, Context.MODE_PRIVATE)
    }

    fun isReady(onSuccess: (UsercentricsReadyStatus) -> Unit, onFailure: (UsercentricsError) -> Unit) {
        val stored = prefs ?: return onFailure(UsercentricsError("Usercentrics is not initialized"))
        onSuccess(UsercentricsReadyStatus(!stored.getBoolean("answered", false), consents()))
    }

    internal fun consents() = services.map { UsercentricsServiceConsent(it, prefs?.getBoolean(it, false) == true) }

    internal fun save(granted: List<Boolean>): UsercentricsConsentUserResponse {
        val editor = prefs!!.edit().putBoolean("answered", true)
        services.forEachIndexed { i, service -> editor.putBoolean(service, granted[i]) }
        editor.apply()
        return UsercentricsConsentUserResponse(consents())
    }
}

/** The consent banner: the first layer asks for all services at once, the second one per service. */
class UsercentricsBanner(private val context: Context, private val settings: BannerSettings? = null) {

    fun showFirstLayer(callback: (UsercentricsConsentUserResponse?) -> Unit) =
        show(settings?.firstLayerStyleSettings?.buttonLayout, perService = false, callback)

    fun showSecondLayer(callback: (UsercentricsConsentUserResponse?) -> Unit) =
        show(settings?.secondLayerStyleSettings?.buttonLayout, perService = true, callback)

    private fun show(layout: ButtonLayout?, perService: Boolean, callback: (UsercentricsConsentUserResponse?) -> Unit) {
        val checked = Usercentrics.consents().map { it.status }.toBooleanArray()
        val types = (layout as? ButtonLayout.Grid)?.buttons?.flatten()?.map { it.type } ?: listOf(ButtonType.DENY_ALL, ButtonType.ACCEPT_ALL)
        var answered = false
        val builder = AlertDialog.Builder(context).setTitle("Privatsphäre-Einstellungen")
        if (perService) {
            builder.setMultiChoiceItems(Usercentrics.services.toTypedArray(), checked) { _, i, on -> checked[i] = on }
        } else {
            builder.setMessage("Wir nutzen Dienste, die Ihre Einwilligung brauchen: " + Usercentrics.services.joinToString())
        }
        fun answer(granted: (Int) -> Boolean) {
            answered = true
            callback(Usercentrics.save(Usercentrics.services.indices.map(granted)))
        }
        if (ButtonType.ACCEPT_ALL in types) builder.setPositiveButton("Alle akzeptieren") { _, _ -> answer { true } }
        if (ButtonType.DENY_ALL in types) builder.setNegativeButton("Alle ablehnen") { _, _ -> answer { false } }
        if (ButtonType.SAVE in types) builder.setNeutralButton("Speichern") { _, _ -> answer { checked[it] } }
        builder.setOnDismissListener { if (!answered) callback(null) }.show()
    }
}
