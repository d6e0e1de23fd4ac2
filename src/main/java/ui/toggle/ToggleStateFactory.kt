/*
 * Maps true to On and false to Off; Java sees these functions in class ToggleStateFactory.
 */
@file:JvmName("ToggleStateFactory")

package ui.toggle

import androidx.compose.ui.state.ToggleableState

fun of(state: Boolean): ToggleableState = if (state) ToggleableState.On else ToggleableState.Off
