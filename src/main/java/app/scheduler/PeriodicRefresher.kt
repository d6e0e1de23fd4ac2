/*
 * Runs the callback once right away on start, then again on a daemon timer at a fixed rate after
 * each interval. Stop cancels that timer and clears it, so a later start creates a fresh one.
 */
package app.scheduler

import java.util.Timer
import java.util.TimerTask

class PeriodicRefresher(private val intervalMillis: Long, private val callback: () -> Unit) : RefreshScheduler {
    private var timer: Timer? = null

    override fun start() {
        // Initial run
        callback()
        timer = Timer(true).also {
            it.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    callback()
                }
            }, intervalMillis, intervalMillis)
        }
    }

    override fun stop() {
        timer?.cancel()
        timer = null
    }
}
