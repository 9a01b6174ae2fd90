/*
 * Lists the failure results a queue handler can return; from maps a raw string back, giving null
 * for unknown or null input.
 */
package com.zendelix.sdk.api.sync.workmanager.queue

enum class QueueError(val rawValue: String) {
    FAILED_CONTINUE_SYNC("failed_continue_sync"),
    FAILED_CONTINUE_SYNC_CLEAR_QUEUE("failed_continue_sync_clear_queue");

    companion object {
        @JvmStatic
        fun from(rawValue: String?): QueueError? =
            entries.firstOrNull { it.rawValue == rawValue }
    }
}
