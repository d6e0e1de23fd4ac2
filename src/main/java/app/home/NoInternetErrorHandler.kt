/*
 * Wraps the web content in a screen that fades an offline overlay in and out as isOnline changes.
 * The overlay has a background image, a message, a clickable logo and a refresh button. When
 * connectivity returns, the page is reloaded through the shared WebViewNavigator. Either the logo
 * or the button starts a timed reload sequence that reports a fake loading state through
 * onFakeLoading. One remembered coroutine scope runs those sequences for as long as this
 * composable stays in composition.
 */
package app.home

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.google.accompanist.web.WebViewNavigator
import de.telbevex.android.app2.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The web content is always drawn, and the overlay is added or removed as isOnline changes.
 * Switching between the two states fades.
 */
@Composable
fun NoInternetErrorHandler(
    isOnline: Boolean,
    navigator: WebViewNavigator,
    onFakeLoading: (Boolean) -> Unit,
    webViewContent: @Composable () -> Unit,
) {
    // The scope is tied to this composable's place in composition. Leaving composition cancels any
    // running reload sequence.
    val scope = rememberCoroutineScope()

    // Keyed on isOnline, so this runs on first composition when isOnline is true and again each
    // time it becomes true, not on every recomposition.
    LaunchedEffect(isOnline) {
        if (isOnline) {
            // This reload covers a page that failed while offline, so it shows once the connection
            // is back.
            navigator.reload()
        }
    }

    Crossfade(targetState = isOnline, label = "error screen transition") { online ->
        Box(modifier = Modifier.fillMaxSize()) {
            // The web content is composed before the overlay, so the overlay's Box stacks above it
            // in z-order and hides it while offline.
            webViewContent()
            if (!online) {
                Box {
                    // Crop scales the image until it fills the whole screen, cutting off edges
                    // instead of leaving bars.
                    Image(
                        painter = painterResource(R.drawable.errorbg),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                    // The Column sets no vertical arrangement, so its children stack from the top
                    // inside the 20 dp padding.
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(20.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            stringResource(R.string.please_check_network_connection),
                            style = MaterialTheme.typography.headlineSmall
                        )

                        Spacer(
                            modifier = Modifier.height(30.dp)
                        )

                        Image(
                            painter = painterResource(R.drawable.logo_hy),
                            contentDescription = null,
                            modifier = Modifier
                                .size(80.dp)
                                .clickable {
                                    // This has the same effect as the button below, so tapping the
                                    // logo retries too.
                                    startPageReload(scope, onFakeLoading, navigator)
                                }
                        )
                        Button(
                            onClick = {
                                startPageReload(scope, onFakeLoading, navigator)
                            },
                        ) { Text(stringResource(R.string.old_refresh)) }
                        Spacer(
                            modifier = Modifier.height(50.dp)
                        )
                    }
                }
            }
        }
    }
}

/**
 * Forwards its arguments unchanged, with no logic of its own.
 */
private fun startPageReload(
    scope: CoroutineScope,
    onFakeLoading: (Boolean) -> Unit,
    navigator: WebViewNavigator
) {
    runPageReloadScenario(
        scope,
        onFakeLoading,
        navigator = navigator
    )
}

/**
 * Shows loading for 1000 ms, calls navigator.reload(), then keeps loading shown for 300 ms more, about
 * 1.3 s in all. If the scope is cancelled partway, later steps, including onFakeLoading(false), do
 * not run.
 */
internal fun runPageReloadScenario(
    scope: CoroutineScope,
    onFakeLoading: (Boolean) -> Unit,
    navigator: WebViewNavigator,
) {
    // Launch returns at once, and each tap starts its own coroutine. For taps 200 ms apart, two
    // reloads run, and onFakeLoading(false) first fires about 1.3 s after the first tap.
    scope.launch {
        onFakeLoading(true)
        delay(1000)
        navigator.reload()
        delay(300)
        // This is the only place loading is cleared, so a cancelled run leaves the last reported
        // state as true.
        onFakeLoading(false)
    }
}
