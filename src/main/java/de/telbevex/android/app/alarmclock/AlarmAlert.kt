/*
 * Watches for the screen turning off while the alarm popup is showing, and once the keyguard is
 * locked, replaces itself with the full-screen alert that carries the screen_off flag. Each
 * screen-off broadcast and each delayed handler message leads into handleKeyguard. That method
 * either hands over at once or checks again after 500 ms. All of these checks share one retry
 * counter that is never reset, so after the allowed unlocked checks the hand-over happens even if
 * the device stays unlocked.
 */
package de.telbevex.android.app.alarmclock

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log

class AlarmAlert : AlarmAlertFullScreen() {
    companion object {

        val TAG = AlarmAlert::class.java.simpleName
        private const val MAX_RETRIES = 5

        fun createIntent(context: Context, alarm: Alarm) = Intent(context, AlarmAlert::class.java)
            .apply {
                putExtra("de.innomos.alarmclock.intent.extra.alarm", alarm)
            }
    }

    private val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            val km = msg.obj as KeyguardManager
            handleKeyguard(km)
        }
    }

    private val screenOffReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val km = context.getSystemService(KEYGUARD_SERVICE) as KeyguardManager
            handleKeyguard(km)
        }
    }

    private var numTries = 0

    /**
     * Each read uses up one try.
     */
    private val canReadKeyguard: Boolean
        get() {
            // The count is compared before it is incremented. Reads one to five see 0 to 4 and
            // pass, and the sixth read sees 5 and fails.
            if (numTries++ >= MAX_RETRIES) {
                Log.e(TAG, "Tried to read keyguard status too many times, bailing...")
                return false
            }
            return true
        }

    private fun handleKeyguard(km: KeyguardManager) {
        // canReadKeyguard is only evaluated when the keyguard is unlocked, so a locked check uses
        // up no try.
        if (km.isKeyguardLocked || !canReadKeyguard) {
            startActivity(AlarmAlertFullScreen.createScreenOffIntent(this, mAlarm))
            finish()
        } else {
            // Unlocked: check again in 500 ms; the check after the last try hands over.
            handler.sendMessageDelayed(
                handler.obtainMessage(0, km),
                500L
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        registerReceiver(screenOffReceiver, IntentFilter(Intent.ACTION_SCREEN_OFF))
    }

    override fun onDestroy() {
        super.onDestroy()

        unregisterReceiver(screenOffReceiver)
        // Drops any pending recheck, which has what 0, so it cannot fire after the activity is
        // gone.
        handler.removeMessages(0)
    }
}
