package app.sync

/**
 * Callbacks for one sync run, including cooperative cancellation.
 */
interface SyncListener {
    /** Called if the synchronization finished with failed tiles. */
    fun onSyncIncomplete()

    /** Sync progress update. */
    fun onProgress(count: Int)

    /** The synchronization has finished and has been successful. */
    fun onSyncComplete()

    /** @return `true` if this task has been cancelled. */
    fun isCancelled(): Boolean
}
