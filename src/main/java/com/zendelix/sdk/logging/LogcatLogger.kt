/*
 * Each Logger callback here evaluates shouldLog with the matching priority constant and the
 * caller's confidential flag.
 */
package com.zendelix.sdk.logging

public class LogcatLogger : Logger() {

    override fun d(tag: String, message: String, confidential: Boolean) {
        // Debug is priority 1, so with the default logPriority of PRIORITY_INFO (0) the priority
        // check passes.
        shouldLog(PRIORITY_DEBUG, confidential)
    }

    override fun e(tag: String, message: String, confidential: Boolean) {
        shouldLog(PRIORITY_ERROR, confidential)
    }

    override fun e(tag: String, message: String, throwable: Throwable, confidential: Boolean) {
        shouldLog(PRIORITY_ERROR, confidential)
    }

    override fun i(tag: String, message: String, confidential: Boolean) {
        shouldLog(PRIORITY_INFO, confidential)
    }

    override fun w(tag: String, message: String, confidential: Boolean) {
        shouldLog(PRIORITY_WARNING, confidential)
    }
}
