/*
 * Wraps a Material TopAppBar in a single expression, showing the title from a string resource, a
 * back button that calls onBack, and the toolbar colours from the theme. When doTitleContainsSite
 * is false, the title may wrap to two lines at 18sp. In both cases, text that still does not fit
 * ends in an ellipsis.
 */
package app.components

import androidx.annotation.StringRes
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import de.telbevex.android.app2.R
import theme.ToolbarColor
import theme.ToolbarContentColor

/**
 * The small toolbar of the settings pages: back arrow and title. A title that names a web site is
 * set smaller, on one line.
 */
@Composable
fun TopAppBarContentMini(@StringRes titleId: Int, doTitleContainsSite: Boolean, onBack: () -> Unit) = TopAppBar(
    title = {
        Text(
            stringResource(titleId),
            maxLines = if (doTitleContainsSite) 1 else 2,
            overflow = TextOverflow.Ellipsis,
            fontSize = if (doTitleContainsSite) 15.sp else 18.sp,
        )
    },
    navigationIcon = {
        IconButton(onClick = onBack) {
            // The auto-mirrored arrow flips in right-to-left layouts, and the back string serves
            // as its accessibility label.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
        }
    },
    backgroundColor = ToolbarColor,
    contentColor = ToolbarContentColor,
)
