package androidx.compose.foundation.lazy.layout

import J0.M_2
import J0.c0_2
import J0.m0_2

internal class SubcomposeMeasureImpl(
    private val slotFactory: r_2,
    private val delegate: m0_2
) : SubcomposeMeasure, M_2 by delegate {
    /**
     * Throws ClassCastException if the factory yields something other than t_2.
     */
    private val slots = slotFactory.d().invoke() as t_2

    // Placeables already measured, per slot index and constraints
    private val cache = HashMap<Pair<Int, Long>, List<c0_2>>()

    override fun measureSlot(id: Int, constraints: Long): List<c0_2> {
        // A repeat call with other constraints measures the slot anew.
        return cache.getOrPut(id to constraints) {
            val key = slots.b(id)
            val type = slots.e(id)
            val content = slotFactory.b(id, key, type)
            val rawPlaceables = delegate.Z0(key, content)
            // Keeps the order the delegate returned.
            List(rawPlaceables.size) { index ->
                rawPlaceables[index].H(constraints)
            }
        }
    }
}
