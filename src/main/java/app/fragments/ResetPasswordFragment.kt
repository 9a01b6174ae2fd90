package app.fragments

import android.net.Uri
import android.os.Bundle
import com.zendelix.gozo.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import app.menu.ActionModel
import app.ui.fragments.Logger2
import kotlin.jvm.JvmStatic

/**
 * Shows the reset password page.
 */
class ResetPasswordFragment : WebViewFragment2() {

    override fun shouldOverrideUrl(url: String?): Boolean {
        // Only app URLs whose host is the changed-password host are intercepted; all other URLs
        // load normally.
        var override = false

        val uri = url?.let { Uri.parse(it) }

        if (uri != null) {
            val appScheme = getString(R.string.app_uri_scheme_generic)
            val appUrlScheme = getString(R.string.app__url_scheme)
            val appHost = getString(R.string.app_uri_host_changed_password)

            // Either of the two app schemes is accepted, and scheme and host are compared without
            // regard to case.
            if ((appScheme.equals(uri.scheme, ignoreCase = true) || appUrlScheme.equals(uri.scheme, ignoreCase = true))
                && appHost.equals(uri.host, ignoreCase = true)
            ) {
                // The login data is read from the page in the web view, and the login is prepared
                // with the credentials found there.
                WebLoginFragment.FACTORY.fetchCredentials(webView, true) { username, encryptedPassword ->
                    if (username != null && encryptedPassword != null) {
                        oa.community().user().prepareLogin(username, encryptedPassword)

                        RepositoryManager
                            .instance(requireContext())
                            .requestCommunitySync()

                        // The back stack is cleared on both success and failure so the reset page
                        // cannot be returned to.
                        delegate.clearBackStack()

                        // The community feature is opened directly only when the delegate can
                        // handle it.
                        if (delegate.canHandleFeature(ActionModel.COMMUNITY)) {
                            delegate.handleFeatureNow(ActionModel.COMMUNITY)
                        }
                    } else {
                        Logger2.log(ResetPasswordFragment::class.java.name, "Failed to extract LoginData")

                        delegate.clearBackStack()
                    }
                }

                override = true
            }
        }

        return override
    }

    companion object {

        /**
         * Returns an instance of the reset password fragment.
         *
         * @param oa    a fully initialized OAX instance
         * @param token the token received with the password reset e-mail
         * @return a new instance of ResetPasswordFragment
         */
        @JvmStatic
        fun newInstance(oa: OAX, token: String): ResetPasswordFragment = newInstanceWithTitle(oa, token, null)

        /**
         * Returns an instance of the reset password fragment.
         *
         * @param oa    a fully initialized OAX instance
         * @param token the token received with the password reset e-mail
         * @param title a title for the WebViewFragment
         * @return a new instance of ResetPasswordFragment
         */
        @JvmStatic
        fun newInstanceWithTitle(oa: OAX, token: String, title: String? = null): ResetPasswordFragment {
            return ResetPasswordFragment().apply {
                arguments = Bundle().apply {
                    putString("url", oa.community().user().getResetPasswordUrl(false, token))
                    // With no title given, the change-password string is used.
                    putString("module_title", if (title == null) oa.context.getString(R.string.community_changePassword) else title)
                }
            }
        }
    }
}
