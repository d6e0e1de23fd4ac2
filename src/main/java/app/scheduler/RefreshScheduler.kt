package app.scheduler

/**
 * Scheduler for refreshing jobs at regular intervals.
 */
interface RefreshScheduler {
    /**
     * Pairs with stop(); start begins refreshing and stop ends it.
     */
    fun start()
    fun stop()
}
