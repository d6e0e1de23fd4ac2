/*
 * Turns the header and the footer into one lazy item each, with the items lambda adding its
 * entries between them, all inside 20dp horizontal content padding.
 */
package app.dalnoza.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The studio message's one scrolling column: the header, one item per attachment, the footer. */
@Composable
fun DalnoZaGridLayout(
    modifier: Modifier,
    header: @Composable () -> Unit,
    items: LazyListScope.() -> Unit,
    footer: @Composable () -> Unit,
) {
    LazyColumn(modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 20.dp)) {
        item { header() }
        // Runs in the LazyListScope, so it may add any number of items, even none.
        items()
        item { footer() }
    }
}
