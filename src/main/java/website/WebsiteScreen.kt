/*
 * Shows a website inside an embedded web view, with a toolbar of icon buttons above it. Every
 * toolbar button except the last two acts on one remembered navigator, and that same navigator is
 * handed to the web view and to NoInternetErrorHandler, so the back and forward buttons follow the
 * web view's own history. The page state comes from the caller through webViewState. The
 * navigator, the web client and the userLoading flag are kept locally across recompositions. When
 * the web client hands a link to its lambda, a confirmation dialog opens first, and UrlOpener
 * opens the link only after the user agrees.
 */
package website

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.Surface
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.google.accompanist.web.WebView
import com.google.accompanist.web.WebViewState
import com.google.accompanist.web.rememberWebViewNavigator
import app.home.NoInternetErrorHandler
import de.telbevex.android.app2.R
import de.telbevex.android.app2.view.studio_message.SendDalnoZaActivity
import icons.MobileSite
import theme.ToolbarColor
import theme.ToolbarContentColor
import util.UrlOpener

/**
 * The two NavButton overloads differ only in the image type they accept. enabled defaults to true,
 * so buttons with no precondition can leave it out.
 */
@Composable
fun NavButton(imageVector: ImageVector, enabled: Boolean = true, onClick: () -> Unit) {
    IconButton(
        onClick = onClick,
        enabled = enabled
    ) {
        Icon(imageVector = imageVector, contentDescription = null)
    }
}

/**
 * Overload for drawable resources, which the toolbar loads with painterResource.
 */
@Composable
fun NavButton(painter: Painter, enabled: Boolean = true, onClick: () -> Unit) {
    IconButton(
        onClick = onClick,
        enabled = enabled
    ) {
        Icon(painter = painter, contentDescription = null)
    }
}

/**
 * bottomPadding pads only the web view, not the toolbar or the progress bar. isOnline is passed
 * straight to NoInternetErrorHandler.
 */
@Composable
fun WebsiteScreen(
    bottomPadding: Dp = 0.dp,
    isOnline: Boolean,
    webViewState: WebViewState,
    onPlayLinkOpen: () -> Unit
) {
    val context = LocalContext.current
    val webViewNavigator = rememberWebViewNavigator()
    // remember has no keys here, so the client is built once and keeps the first onPlayLinkOpen
    // and context it saw; later values of either never reach it.
    val webClient = remember {
        PlayLinkWebViewClient(onPlayLinkOpen) { uri -> context.confirmOpenUrl(uri.toString()) }
    }

    Column {
        Surface(
            elevation = 10.dp,
            color = ToolbarColor,
            contentColor = ToolbarContentColor,
            modifier = Modifier
                .height(50.dp)
                .fillMaxWidth()
        ) {
            Row(
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(horizontal = 10.dp),
            ) {
                // canGoBack is read during composition, so the enabled state updates as the
                // navigator's history changes.
                NavButton(
                    painterResource(R.drawable.ic_arrow_back),
                    enabled = webViewNavigator.canGoBack,
                    onClick = {
                        webViewNavigator.navigateBack()
                    }
                )
                NavButton(
                    painterResource(R.drawable.ic_arrow_forward),
                    enabled = webViewNavigator.canGoForward,
                    onClick = {
                        webViewNavigator.navigateForward()
                    }
                )
                // Reload has no enabled condition and stays clickable even while a page is
                // loading.
                NavButton(
                    painterResource(R.drawable.ic_refresh),
                    onClick = {
                        webViewNavigator.reload()
                    }
                )
                // Opens whatever URL webViewState's content reports right now, not the URL the
                // screen first loaded.
                NavButton(
                    Icons.Default.OpenInBrowser,
                    onClick = {
                        UrlOpener.openExternal(context, webViewState.content.getCurrentUrl())
                    }
                )
                NavButton(
                    Icons.Default.MobileSite,
                    onClick = {
                        UrlOpener.open(context, "https://" + context.getString(R.string.mobile_site))
                    }
                )
                NavButton(
                    painterResource(R.drawable.ic_message),
                    onClick = {
                        context.startActivity(
                            Intent(
                                context,
                                SendDalnoZaActivity::class.java
                            )
                        )
                    }
                )
            }
        }

        // userLoading changes only through the onFakeLoading callback below. It is declared inside
        // Column, so it is remembered at that position in the composition.
        var userLoading by remember { mutableStateOf(false) }

        // The WebView cannot be rendered in the layout preview
        if (!LocalInspectionMode.current) {

            Box(Modifier.fillMaxSize()) {

                // The WebView is passed as the trailing content of NoInternetErrorHandler, which
                // also gets the shared navigator.
                NoInternetErrorHandler(isOnline, webViewNavigator, onFakeLoading = { userLoading = it }) {
                    WebView(
                        state = webViewState,
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(bottom = bottomPadding),
                        navigator = webViewNavigator,
                        onCreated = {
                            it.settings.apply {
                                // These settings are applied in onCreated, which runs when the
                                // WebView instance is built rather than on each recomposition.
                                javaScriptEnabled = true
                                domStorageEnabled = true
                                // Pinch zoom is turned on while the on-screen zoom buttons stay
                                // hidden.
                                builtInZoomControls = true
                                displayZoomControls = false
                                // The suffix is appended to the WebView's default user agent, so
                                // the string sent to servers still begins with the default value.
                                userAgentString = "$userAgentString Radio app"
                            }
                        },
                        client = webClient
                    )
                }

                // The bar shows while a page loads, and also whenever NoInternetErrorHandler has
                // reported loading through onFakeLoading, even if no load is running.
                if (userLoading || webViewState.isLoading) {
                    // The web view's bottom padding lies inside the Box, so this bottom-aligned
                    // bar sits in that padded strip when bottomPadding is at least the bar's
                    // height.
                    LinearProgressIndicator(
                        Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                    )
                }
            }
        }
    }
}

/**
 * The dialog can be dismissed with back or by tapping outside. Only the positive button opens the
 * URL; the negative button has no listener and just closes the dialog.
 */
private fun Context.confirmOpenUrl(url: String) {
    AlertDialog.Builder(this)
        .setMessage("Do you want to open in external browser?")
        .setPositiveButton(
            R.string.yes
        ) { _, _ -> UrlOpener.open(this, url) }
        .setNegativeButton(R.string.cancel, null)
        .setCancelable(true)
        .show()
}
