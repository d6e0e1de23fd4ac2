package icons

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.ui.graphics.vector.ImageVector

/** The Website tab's "mobile site" button: a phone. */
val Icons.Filled.MobileSite: ImageVector get() = Icons.Filled.PhoneAndroid
