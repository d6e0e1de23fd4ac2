/*
 * Builds a settings screen as a scrollable list of rows separated by dividers, with a version
 * footer at the end and a temporary message overlay. Each row is either a navigation row ending in
 * a chevron or a row with a switch. Every setting value arrives as a parameter and every change or
 * tap leaves through a callback, so the caller owns the state. The only state kept here is whether
 * the message is shown. A tap on the auto-hide row asks the consent helper for a Boolean, and a
 * false result shows the message. The message then hides itself after seven seconds or when
 * tapped, and reports this through its callback.
 */
package app.settings

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Divider
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.material.Switch
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.R
import app.consent.UsercentricsHelper
import theme.IconColors
import app.ui.BasicTopBar
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Ukážkový Toast-like component (AutoHideToast),
 * ktorý sa zobrazí, ak je [visible] == true,
 * a zatvorí sa po 7 sekundách alebo po kliknutí.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun AutoHideToast(
    modifier: Modifier = Modifier,
    messageText: String,
    visible: Boolean,
    onVisibilityChange: (Boolean) -> Unit
) {
    // This scope lives as long as the composable. The hide timer is launched here, not in a
    // LaunchedEffect, so the DisposableEffect below can hold its Job and cancel it.
    val coroutineScope = rememberCoroutineScope()
    // The content is composed only while visible, or while its exit animation runs. It fades in
    // from fully transparent while sliding up from half its own height below, and the exit runs
    // the same motion in reverse.
    AnimatedVisibility(
        modifier = modifier,
        visible = visible,
        enter = fadeIn(initialAlpha = 0f) + slideInVertically(initialOffsetY = { it / 2 }),
        exit = fadeOut(targetAlpha = 0f) + slideOutVertically(targetOffsetY = { it / 2 })
    ) {
        // Keď sa zobrazí, po 7 sekundách sa automaticky skryje;
        // pri odstránení sa skryje a časovač sa zruší
        DisposableEffect(true) {
            // The key is the constant true, so this runs once each time the content enters
            // composition, not on every change of visible. The visible value read here is the one
            // from that moment. Example: shown at t=0, the callback gets false at t=7 s unless the
            // message was tapped first.
            val job = if (visible) {
                coroutineScope.launch {
                    delay(7000L)
                    onVisibilityChange(false)
                }
            } else null
            // When the content leaves composition, this reports hidden and cancels any pending
            // timer, so the timer from this showing cannot fire after its content is gone.
            onDispose {
                onVisibilityChange(false)
                job?.cancel()
            }
        }
        // Surface with an onClick parameter is the experimental Material API that the OptIn
        // covers. A tap hides the message at once, without waiting for the timer.
        Surface(
            onClick = { onVisibilityChange(false) },
            shape = RoundedCornerShape(20.dp),
            color = IconColors.toastBackground,
            contentColor = Color.White
        ) {
            // The text fills the message width and is centred, so short and long messages both sit
            // in the middle of the rounded box.
            Text(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                text = messageText,
                fontSize = 16.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * Položka so šípkou
 * (vrátane textového subtitle pod názvom).
 */
@Composable
private fun SettingItemArrow(
    title: String,
    subtitle: String,
    onClick: () -> Unit
) {
    // clickable comes before padding in the chain, so the whole padded row, not just the text,
    // responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(start = 20.dp, top = 8.dp, end = 10.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text column all the width left over after the chevron. The chevron
        // stays at the end, and long text wraps instead of pushing it out.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(3.dp))
            // The subtitle is capped at three lines, and anything longer ends in an ellipsis.
            Text(
                text = subtitle,
                color = IconColors.subtitleText,
                fontSize = 15.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 3
            )
        }
        // The chevron is decorative, so it has no content description; the row's texts carry the
        // meaning.
        Icon(
            imageVector = Icons.Filled.ChevronRight,
            contentDescription = null,
            tint = IconColors.arrowTint
        )
    }
}

/**
 * Položka s prepínačom (`Switch`).
 */
@Composable
private fun SettingItemSwitch(
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    // A tap anywhere in the row sends the inverse of the current checked value. The row never
    // changes checked itself, so the switch flips only after the caller passes the new value back
    // in. This Row sets no vertical alignment, so its children align to the top.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onCheckedChange(!checked) }
            .padding(start = 20.dp, top = 8.dp, end = 10.dp, bottom = 8.dp)
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(3.dp))
            Text(
                text = subtitle,
                color = IconColors.subtitleText,
                fontSize = 15.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 3
            )
        }
        // The switch reports its own new value through the same callback, so tapping the row and
        // tapping the switch give the same result.
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange
        )
    }
}

/**
 * Vizuálna čiara (divider) medzi položkami.
 */
@Composable
private fun SettingsDivider() {
    // The insets match the 20 dp start and 10 dp end padding of the item rows, so each line sits
    // under the text and not the screen edge.
    Divider(
        modifier = Modifier.padding(
            start = 20.dp, end = 10.dp,
        )
    )
}

/**
 * Hlavná obrazovka Settings...
 * Parametre [onXXX] predstavujú callbacky, ktoré môže nadriadený screen definovať
 * a vykonávať navigáciu, logiku a pod.
 */
@Composable
fun SettingsScreen(
    userName: String,
    autoQuality: Boolean,
    autoStart: Boolean,
    locationEnabled: Boolean,
    showLocation: Boolean,
    localNotification: Boolean,
    appVersion: String,
    onAutoQualityChange: (Boolean) -> Unit,
    onAutoStartChange: (Boolean) -> Unit,
    onEnableLocationChange: (Boolean) -> Unit,
    onLocalNotificationChange: (Boolean) -> Unit,
    onMyDataClick: () -> Unit,
    onAboutUsClick: () -> Unit,
    onDataProtectionClick: () -> Unit,
    onHelpSiteClick: () -> Unit,
    onTermsOfUseClick: () -> Unit,
    onClose: () -> Unit
) {
    // Each switch row shows its parameter value and forwards changes unchanged. Nothing here
    // updates the settings, so they change on screen only when the caller recomposes with new
    // values.
    Scaffold(
        contentWindowInsets = WindowInsets.systemBars,
        topBar = {
            BasicTopBar(
                titleRes = R.string.settings_name,
                showBack = false,
                onClose = onClose
            )
        }
    ) { contentPadding ->
        var autoHideToastVisible by remember { mutableStateOf(false) }
        // This scope runs the consent call started from a click handler. Like the message flag
        // above it, it is tied to this content's composition.
        val coroutineScope = rememberCoroutineScope()
        // The context is read during composition because a CompositionLocal cannot be read inside
        // the click lambda or the coroutine it launches.
        val context = LocalContext.current

        // The Box lets the message overlay the list. The message is placed after the list, so it
        // draws on top at the bottom centre of the Box.
        Box(
            modifier = Modifier.fillMaxSize()
        ) {
            // The Scaffold padding is applied to the list only, so rows clear the top bar and the
            // system bars.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(contentPadding),
                verticalArrangement = LastItemBottomArrangement
            ) {
                // My data
                item {
                    // A blank name, meaning empty or only whitespace such as "  ", falls back to
                    // the placeholder string resource. Any other name is shown as given.
                    val displayName = if (userName.isBlank()) stringResource(R.string.proposal) else userName
                    SettingItemArrow(
                        title = stringResource(R.string.my_data),
                        subtitle = displayName,
                        onClick = onMyDataClick
                    )
                    SettingsDivider()
                }

                // Prepínač AutoStart
                item {
                    SettingItemSwitch(
                        title = stringResource(R.string.auto_start),
                        subtitle = stringResource(R.string.auto_start_desc),
                        checked = autoStart,
                        onCheckedChange = onAutoStartChange
                    )
                    SettingsDivider()
                }

                // Prepínač AutoQuality
                item {
                    SettingItemSwitch(
                        title = stringResource(R.string.auto_quality),
                        subtitle = stringResource(R.string.auto_quality_desc),
                        checked = autoQuality,
                        onCheckedChange = onAutoQualityChange
                    )
                    SettingsDivider()
                }

                // Lokálne notifikácie - zobrazujú sa len ak showLocation == true
                if (showLocation) {
                    // This item is added only when showLocation is true; otherwise the list has
                    // one row fewer. The location row below does not depend on this flag.
                    item {
                        SettingItemSwitch(
                            title = stringResource(R.string.local_notification),
                            subtitle = stringResource(R.string.local_notification_desc),
                            checked = localNotification,
                            onCheckedChange = onLocalNotificationChange
                        )
                        SettingsDivider()
                    }
                }

                // Location
                item {
                    SettingItemSwitch(
                        title = stringResource(R.string.location),
                        subtitle = stringResource(R.string.location_desc),
                        checked = locationEnabled,
                        onCheckedChange = onEnableLocationChange
                    )
                    SettingsDivider()
                }

                // Personal data protection
                item {
                    SettingItemArrow(
                        title = stringResource(R.string.personal_data_protection),
                        subtitle = stringResource(R.string.personal_data_protection_desc),
                        onClick = onDataProtectionClick
                    )
                    SettingsDivider()
                }

                // Auto-hide toast
                item {
                    SettingItemArrow(
                        title = stringResource(R.string.auto_hide),
                        subtitle = stringResource(R.string.auto_hide_enable),
                        onClick = {
                            // Ak settings vráti false, zobrazí sa toast
                            coroutineScope.launch {
                                // The helper's Boolean result alone decides the message. False
                                // shows it. True sets the flag back to false, which also hides a
                                // message that is already showing.
                                val isEnabled = UsercentricsHelper.showDetailedIfReady(context)
                                autoHideToastVisible = !isEnabled
                            }
                        }
                    )
                    SettingsDivider()
                }

                // Terms of use
                item {
                    SettingItemArrow(
                        title = stringResource(R.string.terms_of_use),
                        subtitle = stringResource(R.string.terms_of_use_desc),
                        onClick = onTermsOfUseClick
                    )
                    SettingsDivider()
                }

                // About us
                item {
                    SettingItemArrow(
                        title = stringResource(R.string.about_us),
                        subtitle = stringResource(R.string.about_the_network_desc),
                        onClick = onAboutUsClick
                    )
                    SettingsDivider()
                }

                // Help site
                item {
                    // The help link comes from a string resource and is passed as a format
                    // argument into the subtitle resource.
                    val link = stringResource(R.string.help_website)
                    SettingItemArrow(
                        title = stringResource(R.string.help_site),
                        subtitle = stringResource(R.string.help_website_desc, link),
                        onClick = onHelpSiteClick
                    )
                    SettingsDivider()
                }

                // App verzia
                item {
                    // Twenty dp of space above and below set the version line apart from the last
                    // divider and from the end of the list.
                    Spacer(modifier = Modifier.height(20.dp))
                    // The app version is passed as a format argument into the version string
                    // resource. The result is right-aligned within the same 20/10 dp side padding
                    // as the rows.
                    Text(
                        text = stringResource(R.string.app_version, appVersion),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 20.dp, end = 10.dp),
                        textAlign = TextAlign.End,
                        style = MaterialTheme.typography.body2
                    )
                    Spacer(modifier = Modifier.height(20.dp))
                }
            }

            // Automaticky sa skryvajúce “Toast”
            AutoHideToast(
                modifier = Modifier
                    .padding(20.dp)
                    .align(Alignment.BottomCenter),
                messageText = stringResource(R.string.auto_hide_wip),
                visible = autoHideToastVisible,
                onVisibilityChange = { autoHideToastVisible = it }
            )
        }
    }
}
