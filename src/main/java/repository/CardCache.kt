/*
 * A session flag for one instance: onAppOpen resets it and setSyncCompleted sets it, and @Volatile
 * makes writes visible across threads.
 */
package repository

/**
 * In-memory state of one SDK instance's cards for the current app session.
 */
class CardCache {

    /** Set once a repository sync of this session finished without throwing. */
    @Volatile
    private var syncCompleted = false

    fun onAppOpen() {
        syncCompleted = false
    }

    fun setSyncCompleted(completed: Boolean) {
        syncCompleted = completed
    }
}
