/*
 * A web view fragment that opens the exit-interview URL for the signed-in user and intercepts
 * links that use the app's own URI schemes. For a cancellation host it pops the web view stack,
 * and for a subscription-cancel host it also opens the Play Store subscriptions screen. While
 * started, it listens for a local dialog-dismiss broadcast tied to the paywall screen class and
 * closes itself when one arrives.
 */
package app.fragments

import android.net.Uri
import android.os.Bundle
import com.zendelix.gozo.R
import com.zendelix.sdk.OAX
import com.zendelix.showcase.IntentFactory
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import dialog.DialogReceiver
import app.settings.PaywallAppStart
import kotlin.jvm.JvmStatic

class WebViewFragment : WebViewFragment2() {

    companion object {
        @JvmStatic
        fun create(oa: OAX): WebViewFragment? {

            // With no active session or no token, the block does not run and create returns null;
            // with a token, the inner return exits create with the fragment.
            oa.communityX().user().activeSession
                ?.token?.also {

                    return Bundle()
                        .apply {
                            putString("url", oa.community().user().getExitInterviewUrl(it))
                            putInt("module_toolbar_menu_id", R.menu.webview_close_menu)
                        }
                        .let { extras ->
                            WebViewFragment()
                                .apply {
                                    arguments = extras
                                }
                        }
                }
            return null
        }
    }

    override fun createChildWebView(url: String?, showCloseMenu: Boolean): WebViewFragment2 {
        val extras = Bundle()
        // The child copies all the parent's arguments, such as the toolbar menu id, and overwrites
        // only the URL.
        arguments?.let { extras.putAll(it) }
        extras.putString("url", url)
        return WebViewFragment().apply { arguments = extras }
    }

    override fun shouldOverrideUrl(url: String?): Boolean {
        // The superclass handling takes precedence; only URLs it declines are checked here.
        if (super.shouldOverrideUrl(url)) return true

        if (url != null) {
            val uri = Uri.parse(url)
            if (uri != null) {
                val uriSchemeGeneric = getString(R.string.app_uri_scheme_generic)
                val uriScheme = getString(R.string.app__url_scheme)

                // The scheme is compared case-insensitively against both app schemes, while the
                // host below must match exactly.
                if (uriSchemeGeneric.equals(uri.scheme, true) || uriScheme.equals(uri.scheme, true)
                ) {
                    if (uri.host == getString(R.string.app_uri_host_user_cancelled)) {
                        popWebViewStack()
                        return true
                    } else if (uri.host == getString(R.string.app_uri_host_cancel_subscription)) {
                        val intent = IntentFactory.createPlayStoreSubscriptionsIntent(requireContext(), null)
                        // The web view is popped before the subscriptions screen starts, so it is
                        // not on screen when the user returns.
                        popWebViewStack()
                        startActivity(intent)
                        return true
                    }
                }
            }
        }
        return false
    }

    private val closeCallback = object : DialogReceiver() {
        override fun onDialogDismissed() {
            super.onDialogDismissed()

            popWebViewStack()
        }
    }

    override fun onStart() {
        super.onStart()

        // The receiver is registered from onStart to onStop, so dismiss broadcasts close the web
        // view only while it is started.
        LocalBroadcastManager
            .getInstance(requireContext())
            .registerReceiver(
                closeCallback, DialogReceiver.createFilter(PaywallAppStart(requireContext()).getPaywallScreenClass())
            )
    }

    override fun onStop() {
        super.onStop()
        LocalBroadcastManager
            .getInstance(requireContext())
            .unregisterReceiver(closeCallback)
    }
}
