// Stand-in for the Usercentrics consent SDK (not served by any registry): the option and banner
// style types the app builds, see Usercentrics.kt.
package com.usercentrics.sdk

import com.usercentrics.sdk.models.common.UsercentricsLoggerLevel

class UsercentricsOptions(val settingsId: String, val defaultLanguage: String, val loggerLevel: UsercentricsLoggerLevel)

class UsercentricsServiceConsent(val dataProcessor: String, val status: Boolean)

class UsercentricsReadyStatus(val shouldCollectConsent: Boolean, val consents: List<UsercentricsServiceConsent>)

class UsercentricsConsentUserResponse(val consents: List<UsercentricsServiceConsent>)

enum class ButtonType { ACCEPT_ALL, DENY_ALL, SAVE }

class ButtonSettings(val type: ButtonType, val textColor: Int? = null, val backgroundColor: Int? = null)

/**
 * Only the grid layout exists in this stub, unlike the Usercentrics SDK, which also offers row and
 * column button layouts.
 */
sealed class ButtonLayout {
    class Grid(val buttons: List<List<ButtonSettings>>) : ButtonLayout()
}

class ToggleStyleSettings(
    val activeBackgroundColor: Int?, val inactiveBackgroundColor: Int?, val disabledBackgroundColor: Int?,
    val activeThumbColor: Int?, val inactiveThumbColor: Int?, val disabledThumbColor: Int?,
)

class GeneralStyleSettings(val tabColor: Int? = null, val toggleStyleSettings: ToggleStyleSettings? = null)

class FirstLayerStyleSettings(val buttonLayout: ButtonLayout? = null)

class SecondLayerStyleSettings(val buttonLayout: ButtonLayout? = null, val showCloseButton: Boolean = false)

class BannerSettings(
    val generalStyleSettings: GeneralStyleSettings? = null,
    val firstLayerStyleSettings: FirstLayerStyleSettings? = null,
    val secondLayerStyleSettings: SecondLayerStyleSettings? = null,
)
