/*
 * Builds the home tab: a full-screen web view of the homepage URL, with a header drawn over it
 * that greets the user and opens settings. HomeScreen lays out the header and passes every click
 * callback on to WebContent. WebContent hands those callbacks to a HomeWebViewClient that it
 * creates once. It shows a progress bar while the page or the offline handler reports loading, and
 * calls onPageLoaded once loading has finished. In inspection mode it skips the web view, draws a
 * plain background and calls onPageLoaded straight away.
 */
package app.home

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.theme.headerTextColor
import app.theme.homeBackgroundColor
import app.tracking.ScreenTracker
import app.ui.TabHeader
import app.ui.BANNER_HEIGHT
import com.google.accompanist.web.LoadingState
import com.google.accompanist.web.WebView
import com.google.accompanist.web.rememberWebViewNavigator
import com.google.accompanist.web.rememberWebViewState
import de.telbevex.android.app2.R
import de.telbevex.android.app2.view.settings.SettingsActivity

/**
 * Width of the spacer before the greeting text in the header row.
 */
val cardPadding = 15.dp
/**
 * Added to BANNER_HEIGHT to give the full header height used for both the header and the web
 * content's top padding.
 */
val headerOffset = 45.dp

@Composable
fun HomeScreen(
    userName: String,
    isOnline: Boolean,
    onPageLoaded: () -> Unit,
    onListenNowClick: () -> Unit,
    onLocalNewsClick: () -> Unit,
    onWorldNewsClick: () -> Unit,
    onMailSendClick: () -> Unit,
    openUrlOnWebsiteTab: (Uri) -> Unit,
) {
    val context = LocalContext.current
    // Once per visit, not on every recomposition of HomeScreen.
    LaunchedEffect(Unit) { ScreenTracker.track("Startseite") }

    Box(
        modifier = Modifier.fillMaxSize(),
    ) {
        // The web content is padded 10 dp less than the header height. The header is declared
        // later in the Box, so it draws on top and covers the page's top 10 dp.
        val headerHeight = headerOffset + BANNER_HEIGHT
        WebContent(
            modifier = Modifier.padding(top = headerHeight - 10.dp),
            isOnline = isOnline,
            onPageLoaded = onPageLoaded,
            onListenNowClick = onListenNowClick,
            onLocalNewsClick = onLocalNewsClick,
            onWorldNewsClick = onWorldNewsClick,
            onMailSendClick = onMailSendClick,
            openUrlOnWebsiteTab = openUrlOnWebsiteTab,
        )

        TabHeader(height = headerHeight) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A name that is empty or only whitespace gets the default greeting; any other
                // name is formatted into the home_username string.
                val greeting = if (userName.isBlank()) {
                    stringResource(R.string.home_username_default)
                } else {
                    stringResource(R.string.home_username, userName)
                }
                Spacer(
                    modifier = Modifier.width(cardPadding),
                )
                // weight(1f) gives the text all remaining row width, which pushes the settings
                // button to the row's end.
                Text(
                    text = greeting,
                    modifier = Modifier.weight(1f),
                    color = headerTextColor,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Black,
                )
                // Uses the composition's context to start SettingsActivity with an explicit
                // intent.
                IconButton(
                    onClick = {
                        context.startActivity(
                            Intent(
                                context,
                                SettingsActivity::class.java,
                            )
                        )
                    },
                ) {
                    Icon(
                        imageVector = Icons.Default.Settings,
                        contentDescription = null,
                    )
                }
            }
        }
    }
}

@Composable
fun WebContent(
    modifier: Modifier = Modifier,
    isOnline: Boolean,
    onPageLoaded: () -> Unit,
    onListenNowClick: () -> Unit,
    onLocalNewsClick: () -> Unit,
    onWorldNewsClick: () -> Unit,
    onMailSendClick: () -> Unit,
    openUrlOnWebsiteTab: (Uri) -> Unit,
) {
    val initialUrl = stringResource(R.string.url_homepage)
    // The state is remembered, so the page starts loading initialUrl once and is not reloaded on
    // each recomposition.
    val state = rememberWebViewState(url = initialUrl)
    val navigator = rememberWebViewNavigator()
    // Without keys, the client is built only on first composition and keeps the callbacks passed
    // at that time.
    val webViewClient = remember {
        HomeWebViewClient(
            urlToLoad = initialUrl,
            onListenNowClick = onListenNowClick,
            onLocalNewsClick = onLocalNewsClick,
            onWorldNewsClick = onWorldNewsClick,
            onMailSendClick = onMailSendClick,
            openUrlOnWebsiteTab = { openUrlOnWebsiteTab(it) },
        )
    }
    // Set through onFakeLoading by NoInternetErrorHandler, and combined with the web view's own
    // loading flag to decide whether the progress bar is shown.
    var userLoading by remember { mutableStateOf(false) }

    Box(modifier = modifier.fillMaxSize()) {
        // Inspection mode is true in previews, where the web view and the offline handler are
        // replaced by the else branch.
        if (!LocalInspectionMode.current) {
            NoInternetErrorHandler(
                isOnline = isOnline,
                navigator = navigator,
                onFakeLoading = {
                    userLoading = it
                },
            ) {
                WebView(
                    state = state,
                    modifier = Modifier.fillMaxSize(),
                    navigator = navigator,
                    onCreated = {
                        it.settings.apply {
                            // JavaScript and DOM storage stay on for the homepage's scripts. Zoom
                            // is handled by the built-in controls, but their on-screen buttons are
                            // hidden, so only pinch zoom remains.
                            javaScriptEnabled = true
                            domStorageEnabled = true
                            builtInZoomControls = true
                            displayZoomControls = false
                        }
                    },
                    client = webViewClient,
                )
            }

            // The bar shows while either source reports loading. onPageLoaded is only considered
            // once both are idle.
            if (userLoading || state.isLoading) {
                LinearProgressIndicator(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(10.dp)
                        .fillMaxWidth(),
                )
            } else if (state.loadingState is LoadingState.Finished) {
                // execute only when the page has completely loaded the content (and not the same time
                // the loading bar rendered)
                LaunchedEffect(true) {
                    // With a constant key this runs once each time the branch enters composition.
                    // A reload that brings back the progress bar removes the branch, and the next
                    // finished load calls onPageLoaded again.
                    onPageLoaded()
                }
            }
        } else {
            // In previews a plain background stands in for the page, and onPageLoaded is called
            // once so callers behave as if loading had finished.
            Box(modifier = Modifier.fillMaxSize().background(homeBackgroundColor))
            LaunchedEffect(true) {
                onPageLoaded()
            }
        }
    }
}
