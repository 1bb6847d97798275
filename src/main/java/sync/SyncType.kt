/*
 * Names the three triggers a cards sync can have; a listener gets the trigger back in
 * onSyncComplete.
 */
package sync

/**
 * Why a cards sync runs: the app was opened, the inbox was opened (the synced cards are then
 * delivered), or the app asked for it with the user's current state.
 */
enum class SyncType {
    APP_OPEN,
    INBOX_OPEN,
    IMMEDIATE
}
