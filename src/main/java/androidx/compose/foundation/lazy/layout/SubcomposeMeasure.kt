/*
 * Declares measuring one slot, chosen by index, under given constraints into a list.
 */
package androidx.compose.foundation.lazy.layout

import J0.M_2
import J0.c0_2

internal interface SubcomposeMeasure : M_2 {
    fun measureSlot(id: Int, constraints: Long): List<c0_2>
}
