/*
 * Shows the page at a given URL in a WebView with JavaScript on, under a small top bar titled from
 * a string resource. The web view state is created from the URL, and the page fills the area below
 * the bar.
 */
package app.settings

import android.annotation.SuppressLint
import androidx.activity.compose.BackHandler
import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.components.TopAppBarContentMini
import app.web.AppWebViewClient
import com.google.accompanist.web.WebView
import com.google.accompanist.web.rememberWebViewState

@SuppressLint("SetJavaScriptEnabled")
@Composable
fun SettingsWebPage(
    @StringRes titleId: Int,
    urlToLoad: String,
    doTitleContainsSite: Boolean = false,
    onBack: () -> Unit
) {
    // Holds the URL to load and the page's loading state across recompositions.
    val state = rememberWebViewState(url = urlToLoad)

    Scaffold(
        topBar = {
            TopAppBarContentMini(titleId = titleId, doTitleContainsSite = doTitleContainsSite,
                onBack = onBack)
        },
        contentWindowInsets = WindowInsets.safeDrawing
    ) { innerPadding ->
        BackHandler(onBack = onBack)
        Column {
            // weight(1F) gives the WebView all the space left in the Column. onCreated turns on
            // JavaScript as soon as the view is built.
            WebView(state = state, modifier = Modifier
                .padding(innerPadding)
                .fillMaxWidth()
                .weight(1F),
                client = AppWebViewClient(),
                onCreated = { it.settings.javaScriptEnabled = true }
            )
        }
    }
}
