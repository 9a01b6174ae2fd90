/*
 * Hosts a WebView page, opens windows that scripts request in a dialog, and catches some portal
 * links before they load. shouldOverrideUrl either requests a profile sync and pops back to the
 * connected-accounts screen, or reloads a same-host portal URL with the active session token
 * added. popupWebView and dialog are shared by onCreateWindowRequested, the popup's close callback
 * and destroyDialog. Every onStop posts a fragment result asking the listener to refresh connected
 * accounts. Orientation is locked in onResume and released in onPause.
 */
package app.fragments

import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.setFragmentResult
import com.zendelix.gozo.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncTrigger
import com.afollestad.materialdialogs.MaterialDialog

class WebPageFragment : WebViewFragment2() {

    private var popupWebView: WebView? = null
    private var dialog: MaterialDialog? = null

    override fun onWebViewReady(webView: WebView) {
        super.onWebViewReady(webView)
        // A null start URL, or one without a host, gives a null host and falls through to the SDK
        // user agent.
        if (getUrl()?.let { Uri.parse(it) }?.host == "www.facebook.com" || getUrl()?.let { Uri.parse(it) }?.host == "m.facebook.com") {
            webView.settings.userAgentString = "Safari"
        } else {
            webView.settings.userAgentString = OAX.userAgent(requireContext())
        }
        webView.settings.domStorageEnabled = true
        webView.settings.useWideViewPort = true
        webView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        // Multiple-window support together with automatic window opening is what makes the WebView
        // route window-open requests to onCreateWindowRequested.
        webView.settings.setSupportMultipleWindows(true)

        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

    }

    override fun createChildWebView(url: String?, showCloseMenu: Boolean): WebViewFragment2 {
        return create(url)
    }

    override fun onCreateWindowRequested(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
        // Each popup replaces popupWebView, so the close action and destroyDialog only reach the most
        // recent popup.
        popupWebView = WebView(requireContext())
        popupWebView?.webViewClient = UrlLoadingClient()

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(popupWebView, true)
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        val webSettings = popupWebView?.settings
        webSettings?.javaScriptEnabled = true
        webSettings?.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN

        webSettings?.domStorageEnabled = true
        webSettings?.useWideViewPort = true
        webSettings?.cacheMode = WebSettings.LOAD_NO_CACHE
        webSettings?.javaScriptCanOpenWindowsAutomatically = true
        webSettings?.setSupportMultipleWindows(true)
        webSettings?.userAgentString = "Safari"
        popupWebView?.setVerticalScrollBarEnabled(false)
        popupWebView?.setHorizontalScrollBarEnabled(false)

        popupWebView?.webChromeClient = object : WebChromeClient() {
            override fun onCloseWindow(window: WebView) {
                dialog?.dismiss()
                dialog?.hide()
            }
        }

        val popup = popupWebView
        dialog = MaterialDialog(requireContext()).apply {
            // The local popup captures the view this dialog owns, so dismissing it destroys that
            // view even after a later popup has replaced popupWebView.
            setOnDismissListener { popup?.destroy() }
            setTitle("")
            setContentView(popupWebView)
            cancelable(true)
            cancelOnTouchOutside(true)
            // destroyDialog destroys popupWebView and then dismisses, and the dismiss listener
            // then calls destroy on the same view again.
            negativeButton(R.string.close) { destroyDialog(it) }
        }
        dialog?.show()
        // Let the popup window take focus and keyboard input
        dialog?.window?.clearFlags(
            WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM or
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        )

        // The requesting WebView passes a WebViewTransport in the message. Setting its webView and
        // sending the message makes the new window load into the popup.
        val webViewTransport = resultMsg?.obj
        if (webViewTransport !is WebView.WebViewTransport) {
            return false
        }
        webViewTransport.webView = popupWebView
        resultMsg?.sendToTarget()
        return true
    }

    override fun onPageLoaded() {
        super.onPageLoaded()
        // History is cleared after each load, so back navigation inside this WebView never returns
        // to an earlier page.
        webView?.clearHistory()
    }

    override fun shouldOverrideUrl(url: String?): Boolean {
        val uri = url?.let { Uri.parse(it) } ?: return false
        // The connected-account path also contains "/alpportal", so this check must come first.
        // Otherwise that path would take the token-reload branch instead of syncing and popping
        // back.
        if (uri.path != null && uri.path!!.contains("/alpportal/alpportal.connected.account.ctrl")) {
            RepositoryManager.instance(requireContext()).requestSync(SyncTrigger.USER, Repository.Type.USER_PROFILE)
            parentFragmentManager.popBackStack(ConnectedAccountsFragment::class.java.name, 0)
            return true
        } else if (uri.path != null && uri.path!!.contains("/alpportal") && hasStartPageHost(uri)) {
            // Portal pages need the session token; reload with it when it is missing
            val token = uri.getQueryParameter("token")
            if (token.isNullOrBlank()) {
                val login = oa.community().user().activeSession
                val alpToken = login?.token
                if (alpToken != null) {
                    val updateUrl = uri.buildUpon()
                        .appendQueryParameter("token", alpToken)
                        .build().toString()
                    this.updateUrl(updateUrl)
                    return true
                }
            }
        }
        return false
    }

    override fun onPause() {
        super.onPause()
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    override fun onResume() {
        super.onResume()
        // Orientation 2 is landscape. The screen keeps its current orientation but may still flip
        // 180 degrees with the sensor.
        if (resources.configuration?.orientation == 2) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }
    }

    /**
     * Returning false lets the popup WebView load every URL itself instead of handing it off.
     */
    class UrlLoadingClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            return false
        }
    }

    private fun hasStartPageHost(uri: Uri): Boolean {
        // The host comparison ignores case. If the start URL has no host, no portal URL matches.
        val startHost = this.getUrl()?.let { Uri.parse(it) }?.host ?: return false
        return uri.host.equals(startHost, ignoreCase = true)
    }

    private fun destroyDialog(it: MaterialDialog) {
        popupWebView?.destroy()
        it.dismiss()
    }

    override fun onStop() {
        val result = Bundle()
        result.putBoolean("refresh_connected_accounts", true)
        // The result is posted every time the fragment stops, not only after an account change.
        setFragmentResult("connect_account_module_fragment_refresh_connected_accounts", result)
        super.onStop()
    }

    companion object {
        @JvmStatic
        fun create(url: String?): WebPageFragment {
            val args = Bundle()
            args.putString("url", url)
            return WebPageFragment().also { it.arguments = args }
        }
    }
}
