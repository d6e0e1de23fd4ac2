/*
 * Turns the image at a URI into a set of dark player colors. calculateColors downloads and decodes
 * the bitmap on the IO dispatcher, then asks Palette for the dark vibrant and dark muted swatches
 * and keeps the one covering more pixels. The background, content and subtitle colors come from
 * that swatch through softenColor and blendColors. The last successful result is cached by URI,
 * and a failure or a missing swatch clears that cache.
 */
package app.player

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.core.graphics.ColorUtils
import androidx.palette.graphics.Palette
import androidx.palette.graphics.Target
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

class PlayerColorsRepo {
    private val tag: String = PlayerColorsRepo::class.java.simpleName

    data class CachedPlayerColors(
        val uri: String,
        val playerColors: PlayerColors
    )

    /**
     * Holds a single entry, so each new URI replaces the previous result.
     */
    private var cachedColors: CachedPlayerColors? = null

    suspend fun calculateColors(
        uri: String?
    ): PlayerColors? = withContext(Dispatchers.IO) {
        // This early return and a cache hit both skip the also block, so they leave the cache
        // unchanged.
        if (uri.isNullOrBlank()) {
            return@withContext null
        }
        cachedColors?.let { cached ->
            if (cached.uri == uri) {
                Timber.tag(tag).d("using cached colors")
                return@withContext cached.playerColors
            }
        }
        try {
            val bitmap: Bitmap =
                URL(uri).openConnection().getInputStream().use { BitmapFactory.decodeStream(it) }
            val palette: Palette =
                Palette.from(bitmap).clearTargets()
                    .addTarget(Target.DARK_VIBRANT)
                    .addTarget(Target.DARK_MUTED)
                    .generate()
            // Either swatch may be null, and if both are null no colors are produced.
            val swatch = listOf(palette.darkVibrantSwatch, palette.darkMutedSwatch)
                .filterNotNull()
                .maxByOrNull { it.population }

            val colors = if (swatch != null) {
                val bgColor = Color(swatch.rgb)
                val titleColor = Color(swatch.titleTextColor)
                val bodyColor = Color(swatch.bodyTextColor)

                val bgColor2 =
                    blendColors(bgColor.copy(alpha = 0.5f), Color.Black)

                val bgColor3 =
                    Color.Black

                // The text colors are made more opaque and then flattened over the background, so
                // contentColor and subtitleColor come out opaque.
                val contentColor = blendColors(softenColor(bodyColor), bgColor)

                val subtitleColor = blendColors(softenColor(titleColor), bgColor)

                // Tests the body text color rather than the background, so true means the text is
                // dark.
                val isDark = isColorDark(bodyColor)
                PlayerColors(
                    bgColor,
                    bgColor2,
                    bgColor3,
                    contentColor,
                    subtitleColor,
                    isDark
                )
            } else {
                null
            }
            Timber.tag(tag).i("calculated colors: $colors")
            colors
        } catch (t: Throwable) {
            Timber.tag(tag).e(t)
            null
        }.also {
            cachedColors = if (it != null) CachedPlayerColors(uri, it) else null
        }
    }

    /**
     * Luminance runs from 0 to 1, and anything below 0.25 counts as dark.
     */
    private fun isColorDark(color: Color) = ColorUtils.calculateLuminance(color.toArgb()) < 0.25


    // Composites color over the opaque color2 and returns an opaque result.
    private fun blendColors(color: Color, color2: Color): Color {
        // Throws IllegalArgumentException when color2 is translucent.
        require(color2.alpha == 1.0f)
        // For example, red 0.8 at alpha 0.5 over black gives 0 + (0.8 − 0) × 0.5 = 0.4.
        return when (color.alpha) {
            0.0f -> color2
            1.0f -> color
            else -> Color(
                color2.red + (color.red - color2.red) * color.alpha,
                color2.green + (color.green - color2.green) * color.alpha,
                color2.blue + (color.blue - color2.blue) * color.alpha,
                1f
            )
        }
    }

    // Halves the color's transparency.
    private fun softenColor(color: Color) =
        color.copy(alpha = (1 - ((1f - color.alpha) / 2f)))

}
