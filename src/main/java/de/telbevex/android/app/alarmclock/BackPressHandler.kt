/*
 * Enabled from creation, so it takes every back press from the activity's dispatcher.
 */
package de.telbevex.android.app.alarmclock

import androidx.activity.OnBackPressedCallback

internal class BackPressHandler : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        // Back presses are ignored.
    }
}
