/*
 * Creates PeriodicRefresher schedulers that rerun the given callback every three minutes (180,000
 * ms).
 */
package app.scheduler

/**
 * Factory to create RefreshScheduler instances.
 */
class RefresherFactory {
    companion object {
        const val DEFAULT_INTERVAL_MS: Long = 180_000L
    }
    fun createScheduler(callback: () -> Unit): RefreshScheduler {
        return PeriodicRefresher(DEFAULT_INTERVAL_MS, callback)
    }
}
