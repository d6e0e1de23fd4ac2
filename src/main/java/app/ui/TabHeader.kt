/*
 * Draws a fixed-height header card with square top corners and rounded bottom corners, stacking
 * AdBanner above the caller's content in one column.
 */
package app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.material.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.RoundedCornerShape
import theme.HeaderBackgroundColor
import theme.HeaderContentColor

@Composable
fun TabHeader(
    height: Dp,
    content: @Composable ColumnScope.() -> Unit
) {
    // The height goes on the card itself, so the banner and the content share that fixed height.
    Card(
        modifier = Modifier.height(height),
        shape = RoundedCornerShape(
            topStart = 0.dp,
            topEnd = 0.dp,
            bottomEnd = 10.dp,
            bottomStart = 10.dp
        ),
        backgroundColor = HeaderBackgroundColor,
        contentColor = HeaderContentColor,
        elevation = 5.dp
    ) {
        Column {
            AdBanner()
            // Passing this gives content the Column's ColumnScope receiver, so it can use column
            // modifiers such as weight.
            content.invoke(this)
        }
    }
}
