/*
 * Hosts a web-based registration flow and drives its back and skip actions by running JavaScript
 * in the web view and reading the string result. webViewReady is set by onPageLoaded and cleared
 * in onDestroyView, and it decides whether a system back press is consumed. The toolbar's
 * navigation button uses the same goBack path. Orientation is locked on resume and released on
 * pause.
 */
package fragment

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import app.fragments.WebViewFragment2
import com.zendelix.sdk.ResultListener

/**
 * A presenting fragment providing a bridge to an online registration page.
 */
abstract class RegistrationFragment : WebViewFragment2() {
    private var webViewReady = false

    override fun onWebViewReady(webView: WebView) {
        super.onWebViewReady(webView)
        // Disabling the cache and clearing it, disk files included, makes each load fetch the
        // registration page afresh.
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webView.clearCache(true /* includeDiskFiles */)
    }

    override fun onBackPressed(): Boolean {
        // Before the first page load this returns false, leaving the back press to the caller's
        // default handling.
        if (webViewReady) {
            goBack()
            return true
        }
        return false
    }

    override fun onPageLoaded() {
        super.onPageLoaded()
        webViewReady = true
    }

    protected fun goBack() {
        // With no web view the script never runs and the fragment is not closed.
        webView?.evaluateJavascript("oa.i.IRegistrationProcess.back()") { result ->
            onBackResult(this, result)
        }
    }

    protected fun skip(resultListener: ResultListener<Boolean>?) {
        webView?.evaluateJavascript("oa.i.IRegistrationProcess.skip()") { result ->
            onSkipResult(resultListener, result)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        webViewReady = false
    }

    override fun onPause() {
        super.onPause()
        // Releases the lock so the screen underneath can rotate freely while this one is paused.
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    override fun onResume() {
        super.onResume()
        val config = resources.configuration
        // Locks to the sensor variant of the current orientation, so landscape can flip between
        // its two sides but cannot turn to portrait.
        if (config != null && config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        toolbar?.setNavigationOnClickListener { onNavigationClick(this, it) }
    }

    companion object {

        private fun onBackResult(fragment: RegistrationFragment, result: String?) {
            // evaluateJavascript returns the script's value as JSON text, so null or undefined
            // arrive as "null"; those results and "false" close the fragment.
            if (result == null || result.equals("null", true) || result.equals("false", true)) {
                fragment.close()
            }
        }

        private fun onNavigationClick(fragment: RegistrationFragment, view: View) {
            fragment.goBack()
        }

        private fun onSkipResult(resultListener: ResultListener<Boolean>?, result: String?) {
            // Any other result, such as "true", reports success to the listener.
            if (result == null || result.equals("null", true) || result.equals("false", true)) {
                resultListener?.onResult(false)
            } else {
                resultListener?.onResult(true)
            }
        }
    }
}
