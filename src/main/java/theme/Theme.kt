package theme

import androidx.compose.material.MaterialTheme
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** The station's green, as the consent banner uses it; the accent of every screen. */
val AccentColor = Color(0xFF54B983)
val DarkGrey = Color(0xFF303030)
val DefaultTextColor = Color(0xFF212121)
val SelectedTextColor = AccentColor
val SectionTitleColor = DarkGrey
val TextGray = Color(0xFF757575)
val HeaderBackgroundColor = Color.White
val HeaderContentColor = DefaultTextColor
val ToolbarColor = DarkGrey
val ToolbarContentColor = Color.White
val BottomSheetBackground = Color.White
val ToastBackground = Color(0xE6323232)
val DeleteIconColor = Color(0xFFD32F2F)
val ProgressColor = AccentColor
/** The player panel's text and icons, on its dark background (the cover's colours fading to black). */
val IconColor = Color.White
val IconConnectedColor = AccentColor
val IconHighlightColor = Color(0xFF8FDDB3)

/** Colours of icons and small texts, as the screens name them. */
object IconColors {
    val divider = Color(0xFFE0E0E0)
    val selected = AccentColor
    val arrowTint = TextGray
    val subtitleText = TextGray
    val toastBackground = ToastBackground
    fun primary() = AccentColor
    fun accent() = AccentColor
    fun titleColor() = DefaultTextColor
    fun subtitleColor() = TextGray
    fun grey() = TextGray
    fun unselected() = Color(0xFFE8E8E8)
    fun buttonBackground() = Color.White
    fun iconTint() = DarkGrey
    fun distanceText() = TextGray
    fun removeIconTint() = DeleteIconColor
    fun parkingFree() = Color(0xFF2E7D32)
    fun parkingAlmostFull() = Color(0xFFEF6C00)
    fun parkingFull() = DeleteIconColor
    fun free() = parkingFree()
    fun almostFull() = parkingAlmostFull()
}

/** The colours of screens drawn on a dark background (the alarm popup). */
object DarkColors {
    fun surface() = Color(0xFF121212)
    fun disabledContent() = Color.White.copy(alpha = 0.38f)
}

/** The traffic tab's cards and chips. */
object CommonTrafficColors {
    val surface = Color.White
    val onSurface = DefaultTextColor
    val border = Color(0xFFBDBDBD)
}

private val AppColors = lightColors(
    primary = AccentColor,
    primaryVariant = IconHighlightColor,
    secondary = DarkGrey,
    onPrimary = Color.White,
)

/** The app's Material theme. */
@Composable
fun AppTheme(content: @Composable () -> Unit) = MaterialTheme(colors = AppColors, content = content)
