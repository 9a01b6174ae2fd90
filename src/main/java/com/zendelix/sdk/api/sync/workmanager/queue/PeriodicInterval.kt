package com.zendelix.sdk.api.sync.workmanager.queue

/**
 * A [QueueInterval] object that describes a repeat timing for tasks.
 *
 * @param millis the time between runs in milliseconds
 */
data class PeriodicInterval(val millis: Long, val background: Boolean = false) : QueueInterval()
