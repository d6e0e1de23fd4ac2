package app.settings

import android.text.TextUtils
import android.text.util.Linkify
import android.widget.TextView
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList

/**
 * Renders text through a platform TextView because Linkify works on android.widget.TextView, not
 * on Compose Text. The list is an ImmutableList so Compose can treat the parameter as stable.
 */
@Composable
fun NativeText(
    modifier: Modifier = Modifier,
    text: String,
    color: Color = LocalContentColor.current,
    fontSize: TextUnit = LocalTextStyle.current.fontSize,
    linkColor: Color = MaterialTheme.colors.primary,
    linkify: ImmutableList<Int> = emptyList<Int>().toImmutableList()
) {
    // The factory runs once. The update block reruns whenever a parameter read inside it changes,
    // so every property is set again there.
    AndroidView(
        factory = { TextView(it) },
        modifier = modifier,
        update = {
            it.apply {
                // The text must be assigned before Linkify runs, because addLinks scans the
                // current text. Reassigning it on each update drops the spans from the previous
                // pass, and the block below adds them again.
                this.text = text
                ellipsize = TextUtils.TruncateAt.END
                setSingleLine(false)
                // TextView's textSize setter reads the number as sp, so only the value of the
                // TextUnit is passed and its unit type is dropped.
                textSize = fontSize.value
                setTextColor(color.toArgb())
                setLinkTextColor(linkColor.toArgb())
                try {
                    // reduce throws on an empty list, so this guard also keeps an empty linkify
                    // argument from reaching it.
                    if (linkify.isNotEmpty()) {
                        // Combine all requested Linkify masks into a single flag set
                        Linkify.addLinks(this, linkify.reduce { acc, i -> acc or i })
                        setLinksClickable(true)
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        }
    )
}
