/*
 * Builds a Compose screen with the organisation's details, contact links and social buttons,
 * inside a Scaffold whose top bar and system back gesture both call onBack. The three social
 * callbacks are passed straight to icon buttons, so the caller decides what each tap opens. Phone,
 * mail and web lines go through NativeText, which wraps a classic Android TextView so that Linkify
 * can turn matching text into tappable links. Compose Text is used for the other, plain strings.
 */
package app.settings

import android.text.TextUtils
import android.text.util.Linkify
import android.widget.TextView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.IconButton
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import app.R
import app.tracking.ScreenTracker
import app.ui.BasicTopBar
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList

@Composable
fun AboutUsScreen(
    openInstagram: () -> Unit,
    openFacebook: () -> Unit,
    openWhatsupChat: () -> Unit,
    onBack: () -> Unit
) {
    // Keying on Unit runs the tracking call once when the screen enters composition, not again on
    // each recomposition.
    LaunchedEffect(Unit) { ScreenTracker.trackScreen("Über-uns") }
    val scaffoldState = rememberScaffoldState()

    Scaffold(
        contentWindowInsets = WindowInsets.systemBars,
        scaffoldState = scaffoldState,
        topBar = { BasicTopBar(R.string.category_about_us, false, null, onBack) },
        content = {
            BackHandler(onBack = onBack)
            LazyColumn(
                modifier = Modifier
                    .padding(it)
                    .fillMaxSize(),
                contentPadding = PaddingValues(20.dp)
            ) {
                // The whole header block sits in one lazy item, so it is composed and scrolled as
                // a single unit, while the two texts at the end are separate items.
                item {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // weight(1f) gives the text column all width left after the fixed 71×44 dp
                        // logo, so long titles or addresses wrap instead of pushing the logo off
                        // the row.
                        Column(
                            modifier = Modifier.weight(1f)
                        ) {
                            Text(
                                stringResource(R.string.about_us_title),
                                color = Color.Black,
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.h6
                            )
                            Spacer(Modifier.height(5.dp))
                            Text(stringResource(R.string.address))
                        }
                        Image(
                            painter = painterResource(id = R.drawable.company_logo),
                            contentDescription = null,
                            modifier = Modifier
                                .align(Alignment.CenterVertically)
                                .height(44.dp)
                                .width(71.dp)
                        )
                    }
                    Text(stringResource(R.string.about_us_subtitle))
                    Spacer(Modifier.height(15.dp))

                    Text(stringResource(R.string.about_us_about))
                    Spacer(Modifier.height(15.dp))

                    // Resolved first because it is passed as a format argument into the call
                    // string below.
                    val pressToCall = stringResource(R.string.press_to_call)
                    // A TextView is used here because Linkify works on Android views, which lets
                    // the number in the formatted call string become tappable.
                    NativeText(
                        modifier = Modifier.fillMaxWidth(),
                        text = stringResource(R.string.about_us_call, pressToCall),
                        linkify = listOf(Linkify.PHONE_NUMBERS).toImmutableList()
                    )

                    NativeText(
                        modifier = Modifier.fillMaxWidth(),
                        text = stringResource(R.string.about_us_mail),
                        linkify = listOf(Linkify.EMAIL_ADDRESSES).toImmutableList()
                    )

                    NativeText(
                        modifier = Modifier.fillMaxWidth(),
                        text = stringResource(R.string.about_us_web),
                        linkify = listOf(Linkify.WEB_URLS).toImmutableList()
                    )

                    Spacer(Modifier.height(5.dp))
                    // Order of buttons here fixes their order on screen; each spacer adds 15 dp
                    // between buttons.
                    Row(
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        IconButton(onClick = openWhatsupChat) { WhatsupIcon() }
                        Spacer(Modifier.width(15.dp))
                        IconButton(onClick = openFacebook) { FacebookLogoIcon() }
                        Spacer(Modifier.width(15.dp))
                        IconButton(onClick = openInstagram) { InstagramLogoIcon() }
                    }

                    Spacer(modifier = Modifier.height(20.dp))
                }
                item {
                    Text(stringResource(R.string.study_and_research))
                }
                item {
                    Text(stringResource(R.string.bachelor_thesis))
                }
            }
        })
}

/**
 * Shows a String in an embedded TextView and adds Linkify links for the masks in linkify. The
 * default empty list means no links are added. An ImmutableList lets Compose treat the parameter
 * as stable.
 */
@Composable
fun NativeText(
    modifier: Modifier = Modifier,
    text: String,
    color: Color = LocalContentColor.current,
    fontSize: TextUnit = LocalTextStyle.current.fontSize,
    linkColor: Color = MaterialTheme.colors.primary,
    linkify: ImmutableList<Int> = emptyList<Int>().toImmutableList()
) {
    // factory creates the TextView once; update runs again whenever a parameter it reads changes,
    // so every property and the links are applied again each time.
    AndroidView(
        factory = { TextView(it) },
        modifier = modifier,
        update = {
            it.apply {
                this.text = text
                ellipsize = TextUtils.TruncateAt.END
                setSingleLine(false)
                // The TextView setter treats this float as sp, so only the number inside the
                // TextUnit is passed on.
                textSize = fontSize.value
                setTextColor(color.toArgb())
                setLinkTextColor(linkColor.toArgb())
                try {
                    // reduce throws on an empty list, so this guard is what makes the empty
                    // default safe; with [WEB_URLS, EMAIL_ADDRESSES] the fold gives 1 or 2 = 3.
                    if (linkify.isNotEmpty()) {
                        // Combine all requested Linkify masks into a single flag set
                        Linkify.addLinks(this, linkify.reduce { acc, i -> acc or i })
                        setLinksClickable(true)
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        }
    )
}
