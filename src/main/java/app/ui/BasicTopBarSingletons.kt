package app.ui

import O.Z_2
import androidx.compose.runtime.Composable

object BasicTopBarSingletons {
    val previewContent: @Composable Z_2.() -> Unit = {}
    /**
     * Uses default empty actions and a no-op close handler, so it renders unwired.
     */
    val previewTopBarContent: @Composable () -> Unit = {
        BasicTopBar(
            titleRes = 2131886137,
            showBack = true,
            onClose = NoOpAction,
        )
    }
}
