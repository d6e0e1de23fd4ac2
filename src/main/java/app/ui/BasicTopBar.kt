/*
 * Draws a Material3 top app bar with a bold title read from the titleRes string resource, a
 * navigation button showing either a back arrow or a close icon, and an optional trailing slot for
 * actions. Colours come from the theme's surface and onSurface, and a 5dp shadow with a black spot
 * colour is drawn around the bar. The bar keeps no state; every tap goes straight to the caller's
 * callback.
 */
package app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The navigation button always calls onClose, whichever icon showBack picks; actions defaults to
 * an empty slot, so callers without actions can omit it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BasicTopBar(
    titleRes: Int,
    showBack: Boolean,
    actions: (@Composable RowScope.() -> Unit)? = BasicTopBarDefaults.emptyActions,
    onClose: () -> Unit,
) {
    // A caller may pass null for actions; it is replaced here by an empty slot, so the bar then
    // shows only the title and the navigation button.
    TopAppBar(
        title = { Text(
            text = stringResource(titleRes),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
        )
        },
        navigationIcon = {
            IconButton(
                onClick = onClose,
            ) {
                // Icon and content description switch together on showBack, so the spoken label
                // always matches the drawn icon.
                Icon(
                    imageVector = if (showBack) Icons.AutoMirrored.Filled.ArrowBack else Icons.Filled.Close,
                    contentDescription = if (showBack) stringResource(2131886336) else stringResource(2131886150),
                )
            }
        },
        actions = actions ?: {},
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.surface,
            titleContentColor = MaterialTheme.colorScheme.onSurface,
        ),
        modifier = Modifier.shadow(5.dp, spotColor = Color.Black)
    )
}
