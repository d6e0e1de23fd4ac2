/*
 * Provides default top bar lambdas: an empty action row, and a sample bar showing back with a
 * close handler that does nothing.
 */
package app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

object BasicTopBarDefaults {
    /**
     * Draws nothing in the row when a bar has no actions.
     */
    val emptyActions: @Composable RowScope.() -> Unit = {}
    val previewTopBarContent: @Composable () -> Unit = {
        BasicTopBar(
            titleRes = 2131886137,
            showBack = true,
            onClose = NoOpAction,
        )
    }
}
