@file:JvmName("ToggleStateFactory")

package ui.toggle

import R0.a_2

/**
 * Java callers reach this as ToggleStateFactory.of(...).
 */
fun of(state: Boolean): a_2 = if (state) a_2.On else a_2.Off
