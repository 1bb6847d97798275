/*
 * Compares the time since the last stats sync with the interval, and logs all three inputs and the
 * verdict through the given logger.
 */
package repository

import logger.Logger

class CardSyncChecker(private val logger: Logger) {

    /**
     * Stats are due when at least [statsSyncInterval] has passed since [lastStatsSyncTime].
     */
    fun shouldSyncStats(lastStatsSyncTime: Long, statsSyncInterval: Long, currentTime: Long): Boolean {
        // The check is inclusive: with last 1000 and interval 500, stats are due at 1500 but not
        // at 1499.
        val due = currentTime - lastStatsSyncTime >= statsSyncInterval
        logger.log {
            "CardsCore_2.4.0_CardSyncChecker shouldSyncStats() : last: $lastStatsSyncTime, " +
                "interval: $statsSyncInterval, now: $currentTime, due: $due"
        }
        return due
    }
}
