package com.zendelix.sdk.api.requests

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.requests.WrapAndTransformRequestDelegate.RequestTransformer
import okhttp3.Request

/**
 * Adds a background marker header to every request made while the process is not in the started
 * state.
 */
class AppStateRequestTransformer : RequestTransformer, DefaultLifecycleObserver {

    /**
     * Starts false, so requests issued before the main-thread observer is registered are marked as
     * background.
     */
    @Volatile
    private var foreground: Boolean = false

    /**
     * Lifecycle observers must be added on the main thread, so registration is posted rather than
     * done in the constructor thread.
     */
    init {
        // Observe the process lifecycle to know whether requests are made while the app is in the background.
        // The observer is registered on the main thread.
        Handler(Looper.getMainLooper()).post {
            ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        }
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        foreground = true
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        foreground = false
    }

    override fun transform(oa: OAX, request: Request): Request {
        if (!foreground) {
            return request.newBuilder()
                .header("X-OA-Background-Request", "true")
                .build()
        }

        return request
    }
}
