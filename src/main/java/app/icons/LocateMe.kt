package app.icons

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.ui.graphics.vector.ImageVector

/** The "locate me" icon of the maps. */
val Icons.Filled.LocateMe: ImageVector
    get() = Icons.Filled.MyLocation
