/*
 * Fans every log call out to each logger in the list, in list order, and passes the confidential
 * flag through unchanged. An empty list makes every call a no-op, and the stack does no filtering
 * of its own.
 */
package com.zendelix.sdk.logging

public class StackedLogger(
    public val loggers: List<Logger> = emptyList(),
) : Logger() {

    public override fun d(tag: String, message: String, confidential: Boolean) {
        for (logger in loggers) {
            logger.d(tag, message, confidential)
        }
    }

    public override fun e(tag: String, message: String, confidential: Boolean) {
        for (logger in loggers) {
            logger.e(tag, message, confidential)
        }
    }

    public override fun e(tag: String, message: String, throwable: Throwable, confidential: Boolean) {
        for (logger in loggers) {
            logger.e(tag, message, throwable, confidential)
        }
    }

    public override fun i(tag: String, message: String, confidential: Boolean) {
        for (logger in loggers) {
            logger.i(tag, message, confidential)
        }
    }

    public override fun w(tag: String, message: String, confidential: Boolean) {
        for (logger in loggers) {
            logger.w(tag, message, confidential)
        }
    }

    public override var logPriority: () -> Int
        get() = super.logPriority
        set(value) {
            // As with isLogEnabled below, the same lambda is pushed to each child rather than its
            // current result, so shouldLog in each child invokes it anew. Only assignments
            // propagate, so children keep their own settings until this setter runs.
            super.logPriority = value
            for (logger in loggers) {
                logger.logPriority = value
            }
        }

    public override var isLogEnabled: () -> Boolean
        get() = super.isLogEnabled
        set(value) {
            super.isLogEnabled = value
            for (logger in loggers) {
                logger.isLogEnabled = value
            }
        }

}
