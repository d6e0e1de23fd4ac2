package app.theme

import androidx.compose.ui.graphics.Color
import theme.AccentColor
import theme.DefaultTextColor
import theme.TextGray

// Colours only the alarm, home and spinner screens name (the shared ones are in theme/Theme.kt).
val SecondaryTextColor = TextGray
val ArrowTintColor = TextGray
val DayBackgroundColor = Color(0xFFEEEEEE)
val DayLabelColor = DefaultTextColor
val PickerOutlineColor = AccentColor
val SecondHandColor = Color(0xFFD32F2F)
val headerTextColor = DefaultTextColor
val homeBackgroundColor = Color(0xFFF5F5F5)

fun hintTextColor() = Color(0xFF9E9E9E)
fun secondaryTextColor() = SecondaryTextColor
