package ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import theme.AppTheme

/**
 * The frame of a screen: the app's theme on a full-size surface. With showToolbar the content
 * stays clear of the system bars; without it, it is drawn under them (the screen brings its own bar).
 */
@Composable
fun AppScaffold(showToolbar: Boolean = true, content: @Composable () -> Unit) = AppTheme {
    Surface(
        modifier = if (showToolbar) Modifier.fillMaxSize().systemBarsPadding() else Modifier.fillMaxSize(),
        color = MaterialTheme.colors.background,
        content = content,
    )
}
