package app.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.ui.unit.Density

// Stacks the items from the top; if there is space left, the last item is moved to the bottom.
object LastItemBottomArrangement : Arrangement.Vertical {
    override fun Density.arrange(totalSize: Int, sizes: IntArray, outPositions: IntArray) {
        var current = 0
        var index = 0
        for (size in sizes) {
            outPositions[index] = current
            current += size
            index++
        }
        // Only when there are items and they fit. With totalSize 100 and sizes [20, 30], positions
        // become [0, 70].
        if (sizes.isNotEmpty() && current < totalSize) {
            outPositions[outPositions.lastIndex] = totalSize - sizes.last()
        }
    }
}
