package com.zendelix.sdk.utils

import android.os.Handler
import android.os.Looper

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.ResultListener

import java.lang.ref.WeakReference

/**
 * Utility class to ease typeahead queries.
 */
public abstract class ContinuousRequester<T>(
    private val delayMillis: Long = DEFAULT_DELAY_MILLIS.toLong(),
) {

    /**
     * Bound to the main looper, so delayed requests start on the main thread and all state here is
     * touched from that thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var currentRequest: BaseRequest<T>? = null

    /**
     * A [Listener] that is to be called with the request's results or an error.
     */
    public interface Listener<T> {

        /**
         * Called once the request has finished with a successful result.
         *
         * @param update The request's result.
         */
        public fun onUpdate(update: T)

        /**
         * Called once the request has finished with a non-successful result.
         */
        public fun onError()
    }

    /**
     * Cancels the currently running request, if any.
     */
    private fun cancelRequest() {
        currentRequest?.cancel()
        currentRequest = null
    }

    /**
     * Cancels the last request and cleans up everything.
     */
    public fun cancel() {
        cancelRequest()
        // Drops a request that is still waiting out its delay, not just one that is already
        // running.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * By default waits [DEFAULT_DELAY_MILLIS] before calling [BaseRequest.async] on the
     *   [request]. If this method is called repeatedly by the user, all ongoing requests are cancelled.
     *
     * @param request The request to be executed.
     * @param listener The [Listener] that is to be called once the [request] has finished.
     */
    public fun makeRequest(request: BaseRequest<T>, listener: Listener<T>?) {
        // Each call first drops any request still waiting out its delay, so only the last call
        // within delayMillis runs.
        handler.apply {
            // Remove any pending callbacks
            removeCallbacksAndMessages(null)
            // Wrap listener in a weak reference
            val weakListener = WeakReference<Listener<T>>(listener)
            postDelayed({
                // Cancels the request started by an earlier call that is still running, so stale
                // results cannot overwrite newer ones.
                cancelRequest()
                currentRequest = request
                request.async(ResultListener {
                    currentRequest = null
                    // A null result is reported as an error.
                    if (it != null) {
                        weakListener.get()?.onUpdate(it)
                    } else {
                        weakListener.get()?.onError()
                    }
                })
            }, delayMillis)
        }
    }
    public companion object {
        protected const val DEFAULT_DELAY_MILLIS = 500
    }
}
