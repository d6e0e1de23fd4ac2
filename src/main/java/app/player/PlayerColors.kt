/*
 * Holds the background, text and darkness values derived for the player.
 */
package app.player

import androidx.compose.ui.graphics.Color

data class PlayerColors(
    val bgColor: Color,
    val bgColor2: Color,
    val bgColor3: Color,
    val contentColor: Color,
    val subtitleColor: Color,
    val isContentColorDark: Boolean
)
