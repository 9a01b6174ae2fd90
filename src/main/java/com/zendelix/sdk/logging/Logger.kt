package com.zendelix.sdk.logging

/** Basic logging interface.
 *
 * Messages flagged as confidential are only logged by a [Logger] instance that is marked as
 * "confidential".
 */
public abstract class Logger {

    /**
     * Defaults to true, so the short overloads mark every message confidential and this logger
     * accepts them.
     */
    public open val isConfidentialLogger: Boolean = true

    /** Enable or disable this logger globally. */
    public open var isLogEnabled: () -> Boolean = { true }

    /** Receive/block log messages above/below the given priority. */
    public open var logPriority: () -> Int = { PRIORITY_INFO }

    /** Debug logging. */
    public abstract fun d(tag: String, message: String, confidential: Boolean)

    /** Error logging. */
    public abstract fun e(tag: String, message: String, confidential: Boolean)

    /** Informational logging. */
    public abstract fun i(tag: String, message: String, confidential: Boolean)

    /** Warning logging. */
    public abstract fun w(tag: String, message: String, confidential: Boolean)

    /** Error logging with exception. */
    public abstract fun e(tag: String, message: String, throwable: Throwable, confidential: Boolean)

    /**
     * Debug logging.
     *
     * @param tag The category tag for logging.
     * @param message The message content.
     */
    public fun d(tag: String, message: String): Unit =
        d(tag, message, confidential = isConfidentialLogger)

    /** Error logging. */
    public fun e(tag: String, message: String): Unit =
        e(tag, message, confidential = isConfidentialLogger)

    /** Informational logging. */
    public fun i(tag: String, message: String): Unit =
        i(tag, message, confidential = isConfidentialLogger)

    /** Warning logging. */
    public fun w(tag: String, message: String): Unit =
        w(tag, message, confidential = isConfidentialLogger)

    /** Error logging with exception. */
    public fun e(tag: String, message: String, throwable: Throwable): Unit =
        e(tag, message, throwable, confidential = isConfidentialLogger)

    /**
     * A message passes only if all three hold: its priority is at least logPriority, logging is
     * enabled, and it is either not confidential or this logger is confidential. For example, with
     * logPriority returning PRIORITY_WARNING (2), a debug call (1) is blocked and an error (3)
     * passes.
     */
    @JvmOverloads
    public fun shouldLog(
        priority: Int = PRIORITY_ERROR,
        confidential: Boolean = isConfidentialLogger,
    ): Boolean =
        priority >= logPriority.invoke()
            && isLogEnabled.invoke()
            && (!confidential || isConfidentialLogger)

    public companion object {
        public const val TAG_PREFIX_DEBUG: String = "D"
        public const val TAG_PREFIX_ERROR: String = "E"
        public const val TAG_PREFIX_INFO: String = "I"
        public const val TAG_PREFIX_WARNING: String = "W"

        // Higher values are more severe. The default threshold PRIORITY_INFO (0) lets every level
        // through, and debug ranks above info here.
        public const val PRIORITY_INFO: Int = 0
        public const val PRIORITY_DEBUG: Int = 1
        public const val PRIORITY_WARNING: Int = 2
        public const val PRIORITY_ERROR: Int = 3
    }

}
