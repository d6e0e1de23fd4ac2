/*
 * Shows the settings list and its sub-pages inside one Compose tree, using a saved Page value.
 * Every toggle and text field writes through to SettingsManager as soon as it changes; there is no
 * separate save step. Local Compose state only mirrors the stored value so the control redraws.
 * Some toggles also act right away: location asks for the permission, and notifications opt the
 * push subscription in or out.
 */
package de.telbevex.android.app2.view.settings

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import app.settings.AboutUsScreen
import app.settings.MyDataScreen
import app.settings.SettingsScreen
import app.settings.SettingsWebPage
import de.telbevex.android.app2.R
import de.telbevex.android.app2.view.common.BaseActivity
import de.telbevex.android.manager.BreakingNewsManager
import de.telbevex.android.manager.SettingsManager
import theme.AppTheme
import util.UrlOpener

/**
 * The settings: the list and the pages its rows open (my data, about us, the web pages). Each value
 * is stored in SettingsManager, where the code that acts on it reads it.
 */
class SettingsActivity : BaseActivity() {

    /**
     * An enum can be saved by rememberSaveable, so the open page survives recreation.
     */
    private enum class Page { List, MyData, AboutUs, Privacy, Terms, Help }

    /**
     * Set in onCreate before setContent, so the composables can read it when they first run.
     */
    private lateinit var settings: SettingsManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        settings = SettingsManager(this)
        setContent {
            AppTheme {
                var page by rememberSaveable { mutableStateOf(Page.List) }
                // Sub-pages return to the list only through their own back action; there is no
                // BackHandler here, so system back closes the activity from any page.
                val back = { page = Page.List }
                when (page) {
                    // The list reports the chosen page through this lambda.
                    Page.List -> SettingsList { page = it }
                    Page.MyData -> MyData(back)
                    Page.AboutUs -> AboutUsScreen(
                        openInstagram = { open(R.string.instagram_url) },
                        openFacebook = { open(R.string.facebook_url) },
                        openWhatsupChat = { open(R.string.whatsapp_url) },
                        onBack = back,
                    )
                    Page.Privacy -> SettingsWebPage(R.string.personal_data_protection, getString(R.string.data_policy_url), onBack = back)
                    Page.Terms -> SettingsWebPage(R.string.terms_of_use, getString(R.string.terms_of_use_url), onBack = back)
                    // Help is the only web page that passes true in the third argument.
                    Page.Help -> SettingsWebPage(R.string.help_website, getString(R.string.help_screen_url), true, back)
                }
            }
        }
    }

    /**
     * Resolves the string resource to its URL text before handing it to UrlOpener.
     */
    private fun open(urlRes: Int) = UrlOpener.open(this, getString(urlRes))

    @Composable
    private fun SettingsList(open: (Page) -> Unit) {
        // Read from settings each time the list enters composition. Leaving for a sub-page and
        // coming back therefore reloads the stored values.
        var autoQuality by remember { mutableStateOf(settings.isAutoChangeStreaming) }
        var autoStart by remember { mutableStateOf(settings.isAutoStart) }
        var location by remember { mutableStateOf(settings.isLocationEnable) }
        var notification by remember { mutableStateOf(settings.isLocalBreakingnews) }
        // Each change stores the value before updating local state. Turning location on calls
        // checkPermissions(true), which requests only the location permissions not yet granted;
        // the stored value stays on even if the request is refused. A missing versionName shows as
        // empty text.
        SettingsScreen(
            userName = settings.name,
            autoQuality = autoQuality,
            autoStart = autoStart,
            locationEnabled = location,
            showLocation = BreakingNewsManager.areBreakingNewsAvailable(this),
            localNotification = notification,
            appVersion = packageManager.getPackageInfo(packageName, 0).versionName.orEmpty(),
            onAutoQualityChange = { settings.setAutoChangeStreaming(it); autoQuality = it },
            onAutoStartChange = { settings.setAutoStart(it); autoStart = it },
            // as in the old settings, turning location on asks for the permission it needs
            onEnableLocationChange = { settings.setLocationState(it); location = it; if (it) checkPermissions(true) },
            onLocalNotificationChange = { settings.setLocalBreakingnews(it); notification = it; setNotificationsEnabled(it) },
            onMyDataClick = { open(Page.MyData) },
            onAboutUsClick = { open(Page.AboutUs) },
            onDataProtectionClick = { open(Page.Privacy) },
            onHelpSiteClick = { open(Page.Help) },
            onTermsOfUseClick = { open(Page.Terms) },
            onClose = { finish() },
        )
    }

    @Composable
    private fun MyData(onBack: () -> Unit) {
        // Each keystroke is written to settings at once, so leaving the page keeps whatever was
        // typed.
        var firstName by remember { mutableStateOf(settings.name) }
        var lastName by remember { mutableStateOf(settings.surname) }
        var address by remember { mutableStateOf(settings.userResidence) }
        var phone by remember { mutableStateOf(settings.telephoneForInfo) }
        MyDataScreen(
            firstName = firstName,
            lastName = lastName,
            phoneNumber = phone,
            address = address,
            addressLabelRes = R.string.residence_item,
            onFirstNameChange = { firstName = it; settings.name = it },
            onLastNameChange = { lastName = it; settings.surname = it },
            onAddressChange = { address = it; settings.userResidence = it },
            onPhoneNumberChange = { phone = it; settings.telephoneForInfo = it },
            onBack = onBack,
        )
    }
}
