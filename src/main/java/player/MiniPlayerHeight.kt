package player

import androidx.compose.ui.unit.dp

/** The height of the mini player above the tab bar; the screens keep their content clear of it. */
val MiniPlayerHeight = 67.dp
