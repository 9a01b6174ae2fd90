/*
 * Hosts web pages for login, registration and single sign-on inside a web view, and turns a
 * finished flow into an app session or a follow-up screen. Pages signal completion by navigating
 * to custom-scheme URLs: shouldOverrideUrl catches them, the companion reads username and password
 * or SSO provider and token back out of the page through chained JavaScript calls, and then either
 * validates the token and stores the session or opens SSO screens, routing on the URL's "next"
 * query parameter. Each fragment is configured only through its arguments Bundle, which the
 * factory methods fill and child pages copy. Native Google sign-in comes back through
 * onActivityResult and continues in startNativeSso, while the JavaScript bridge named WebLogin
 * lets page code set the toolbar title and go back.
 */
package app.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import app.auth.ForceLoginDialogFragment
import app.auth.GoogleSignInHelper
import app.auth.LoginFragment
import app.menu.ActionModel
import app.shell.FeatureGate
import app.ui.fragments.Logger2
import app.fragments.WebViewFragment2
import com.zendelix.gozo.R
import com.zendelix.sdk.JavaResult
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.community.authentication.Session
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider
import com.zendelix.showcase.Analytics2
import com.zendelix.showcase.OAApplication
import org.json.JSONTokener

/**
 * Also listens to LoginFragment, so a login finished natively ends in the same navigation as one
 * finished on the web.
 */
class WebLoginFragment : WebViewFragment2(), LoginFragment.LoginListener {

    /**
     * The loginResult value is not inspected: every callback leaves this page and routes the same
     * way.
     */
    override fun onLoginResult(fragment: LoginFragment, loginResult: JavaResult<Session>?) {
        handleNavigationBack()
        val targetMenuItem =
            ActionModel.fromType(arguments?.getString("success_target_menu_item_type"))
        // The success target from the arguments is opened only when the delegate does not report
        // that it can handle it; in that case the community fallback below is skipped.
        if (targetMenuItem != null && delegate?.canHandleFeature(targetMenuItem) != true) {
            delegate?.handleFeatureNow(targetMenuItem)
            return
        }
        // handleFeatureNow returns a nullable Boolean, so a null delegate or a false result both
        // fall back to MyPageFragment.
        if (delegate?.handleFeatureNow(ActionModel.COMMUNITY) != true) {
            delegate?.openFragmentWithTransitions(MyPageFragment.newInstance(), null)
        }
    }

    override fun onWebViewReady(webView: WebView) {
        super.onWebViewReady(webView)
        // Disabling the cache and clearing history and cache makes each login page load fresh from
        // the network instead of reusing what this web view held before.
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webView.clearHistory()
        webView.clearCache(true)
        // The flag is set by createChildWebView for the Facebook connect URL or by createDirectSso
        // for the Facebook provider; such pages get a fixed iPad Safari user agent.
        if (arguments?.getBoolean("is_facebook_login", false) == true) {
            webView.settings.userAgentString =
                "Mozilla/5.0 (iPad; CPU OS 17_7 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/18.0 Mobile/15E148 Safari/604.1"
        }
        // The name "WebLogin" must match the object the script injected in onPageLoaded calls.
        webView.addJavascriptInterface(JsBridge(), "WebLogin")
    }

    /**
     * Methods marked with JavascriptInterface are called from page JavaScript on a web view
     * thread, not the main thread.
     */
    inner class JsBridge {
        @JavascriptInterface
        fun notifyTitleChange(title: String) {
            // Posting to the handler moves the toolbar update onto the main thread, where views
            // may be touched.
            handler.post {
                toolbar?.title = title
            }
        }

        @JavascriptInterface
        fun postMessage(message: String) {
            // Only the exact text "goBack" does anything; any other message is ignored.
            if (message == "goBack") {
                popWebViewStack()
            }
        }
    }

    /**
     * The sign-in page is loaded in this same fragment, so no extra fragment is stacked for it;
     * any other URL, including null, gets a new WebLoginFragment.
     */
    override fun createChildWebView(url: String?, showCloseMenu: Boolean): WebViewFragment2 {
        if (url != null && url.contains("sign-in.xhtml")) {
            return this
        }
        val args = Bundle()

        // copies everything from original parameter
        arguments?.let { args.putAll(it) }

        // Overwrites the copied "url", so the child keeps the parent's targets and flags but loads
        // its own page.
        args.putString("url", url)
        // Because putAll copies the arguments, a page opened from a Facebook login page keeps the
        // flag even when its own URL does not match.
        if (url != null && url.contains("/alpportal.facebook.connect.ctrl?")) {
            args.putBoolean("is_facebook_login", true)
        }
        val webViewFragment = WebLoginFragment()
        webViewFragment.arguments = args
        return webViewFragment
    }

    /**
     * Runs after every page load, so buttons on each newly loaded step get the listener.
     */
    override fun onPageLoaded() {
        super.onPageLoaded()
        // Each multi-step dialog back button gets a click listener that posts 'goBack' to the
        // bridge, which ends in popWebViewStack; the script's return value is discarded.
        webView?.evaluateJavascript(
            "var buttons = document.getElementsByClassName(\"oax-multistep-dialog-back\"); \n" +
                    "                        if (buttons != null) {\n" +
                    "                            for (const button of buttons) { \n" +
                    "                               button.addEventListener(\"click\", function() { \n" +
                    "                                   WebLogin.postMessage('goBack'); \n" +
                    "                               }); \n" +
                    "                           }\n" +
                    "                       }"){ ignoreJsResult(it) }
    }

    /**
     * Returns true when the URL was consumed here and false to let the web view load it. Both the
     * scheme and the host are compared without regard to case; a URL with a matching scheme but an
     * unknown host also falls through to false.
     */
    override fun shouldOverrideUrl(url: String?): Boolean {
        url?.let {
            Uri.parse(url)?.let { uri ->
                val scheme = getString(R.string.app_uri_scheme_generic)
                val urlScheme = getString(R.string.app__url_scheme)
                if (scheme.equals(uri.scheme, ignoreCase = true) || urlScheme.equals(uri.scheme, ignoreCase = true)) {
                    when {
                        getString(R.string.app_uri_host_registered_user).equals(
                            uri.host,
                            ignoreCase = true
                        ) -> {
                            // Registered-user host means the page finished a sign-up, so
                            // credentials are read from the registration object.
                            loginWithToken(uri, true)
                            return true
                        }
                        getString(R.string.app_uri_host_logon_user).equals(uri.host, ignoreCase = true) -> {
                            loginWithToken(uri, false)
                            return true
                        }
                        getString(R.string.app_uri_host_single_sign_on_user).equals(uri.host, ignoreCase = true) -> {
                            // The SSO provider and token are read from the page asynchronously;
                            // routing happens later in handleSsoResult.
                            FACTORY.fetchSsoCredentials(webView) { provider, idToken ->
                                handleSsoResult(uri, this, provider, idToken)
                            }
                            return true
                        }
                        // The expected host is the platform template formatted with Google's raw
                        // provider value, so only Google is matched in this branch.
                        String.format(
                            getString(R.string.app_uri_host_single_sign_on_platform),
                            SingleSignOnProvider.GOOGLE.mRawValue
                        )
                            .equals(uri.host, ignoreCase = true) -> {
                            // A non-null pair from the helper starts native SSO at once; on null
                            // nothing starts here, and onActivityResult hands activity results to
                            // the same helper.
                            GoogleSignInHelper.signInWithGoogle(this@WebLoginFragment)
                                ?.let { (provider, idToken) ->
                                    startNativeSso(provider, idToken)
                                }
                            return true
                        }
                    }
                }
            }
        }
        return false
    }

    /**
     * Leaves this page and opens an SSO registration page built from the native provider and
     * token, carrying over the profile-sync flag and the success target.
     */
    fun startNativeSso(
        singleSignOnProvider: SingleSignOnProvider,
        idToken: String
    ) {
        handleNavigationBack()
        val waitForProfileSync = arguments?.getBoolean("wait_for_profile_sync", false) ?: false
        delegate?.openFragmentWithTransitions(
            FACTORY.createSsoRegistration(
                OAX(requireContext()),
                nativeSignOnProvider = singleSignOnProvider,
                idToken = idToken,
                waitForProfileSync = waitForProfileSync,
                targetMenuItem = ActionModel.fromType(arguments?.getString("success_target_menu_item_type"))
            ), null
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every activity result is passed to the helper; only a non-null provider and token pair
        // continues into startNativeSso.
        GoogleSignInHelper.handleSignInResult(requireContext(), requestCode, resultCode, data)
            ?.let { (provider, idToken) ->
                startNativeSso(provider, idToken)
            }
    }

    fun loginWithToken(uri: Uri, wasSignUp: Boolean) {
        // The token may be null when the query parameter is absent; validateTokenLogin treats that
        // as failed login data.
        val token = uri.getQueryParameter("token")
        FACTORY.fetchCredentials(webView, wasSignUp) { username, password ->
            validateTokenLogin(token, this, wasSignUp, uri, username, password)
        }
    }

    /**
     * The companion holds the factories and the result handlers; the private handlers take the
     * fragment as a parameter because they run as callbacks.
     */
    companion object FACTORY {

        private fun ignoreJsResult(ignored: String?) {}

        /**
         * Cookies are cleared before the outcome is known, so they are gone whether validation
         * runs or not. If any of the three values is missing, the failure is logged and the back
         * stack cleared without calling the server.
         */
        private fun validateTokenLogin(token: String?, fragment: WebLoginFragment, wasSignUp: Boolean, uri: Uri, username: String?, password: String?) {
            CookieManager.getInstance().removeAllCookies(null)
            if (username != null && password != null && token != null) {
                // Validation is asynchronous; its result reaches handleLoginResult in the
                // callback.
                fragment.oa.community().user().validateToken(username, token)
                    .asyncResult {
                        handleLoginResult(fragment, wasSignUp, uri, username, password, it)
                    }
            } else {
                Logger2.log(WebLoginFragment::class.java.name, "Failed to extract LoginData")
                fragment.delegate?.clearBackStack()
            }
        }

        /**
         * On success it releases the feature gate, stores the session, requests a community sync,
         * clears the back stack, tracks sign-up or login, then routes on "next". A missing or
         * unknown "next" value stops after the tracking.
         */
        private fun handleLoginResult(fragment: WebLoginFragment, wasSignUp: Boolean, uri: Uri, username: String, password: String, result: Result<Session?>) {
            if (result.isSuccess) {
                FeatureGate.getInstance(fragment.requireContext()).release()
                OAApplication.getAppConfig(fragment.context)?.storeSession(
                    fragment.context,
                    result.getOrNull()
                )
                RepositoryManager.instance(fragment.requireContext()).requestCommunitySync()
                fragment.delegate?.clearBackStack()

                if (wasSignUp) {
                    Analytics2.trackSignUp()
                } else {
                    Analytics2.trackLogin()
                }

                when (uri.getQueryParameter("next")) {
                    "onboarding" -> {
                        fragment.delegate?.clearBackStack()
                        // A sign-up always continues to SEARCH; a login uses the success target
                        // from the arguments.
                        val targetMenuItem: ActionModel? = if (wasSignUp) {
                            ActionModel.SEARCH
                        } else {
                            ActionModel.fromType(fragment.arguments?.getString("success_target_menu_item_type"))
                        }
                        // Onboarding receives the username and password that were read from the
                        // page.
                        fragment.delegate?.openFragmentWithTransitions(
                            OnboardingFragment.newLoginInstance(
                                username,
                                password,
                                false,
                                targetMenuItem
                            ), null
                        )
                    }
                    "skipOnboarding" -> {
                        Analytics2.trackSkipOnboarding()
                        fragment.delegate?.clearBackStack()
                        val targetMenuItem: ActionModel? = if (wasSignUp) {
                            ActionModel.SEARCH
                        } else {
                            ActionModel.fromType(fragment.arguments?.getString("success_target_menu_item_type"))
                        }
                        // The target is opened only when the delegate does not report that it can
                        // handle it, the same test as in onLoginResult.
                        if (targetMenuItem != null && fragment.delegate?.canHandleFeature(targetMenuItem) != true) {
                            fragment.delegate?.handleFeatureNow(targetMenuItem)
                        }
                    }
                    "activation" -> {
                        // The back stack was already cleared on success, so the activation screen
                        // opens on an empty stack.
                        fragment.delegate?.openFragmentWithTransitions(
                            PendingActivationFragment.newInstance(username),
                            null
                        )
                    }
                }
            } else {
                // On failure the back stack is cleared, and the failure target, if any, is opened
                // under the same can-handle test.
                fragment.delegate?.clearBackStack()
                ActionModel.fromType(fragment.arguments?.getString("failure_target_menu_item_type"))?.let {
                    if (fragment.delegate?.canHandleFeature(it) != true) {
                        fragment.delegate?.handleFeatureNow(it)
                    }
                }
            }
        }

        /**
         * Cookies are cleared first. With both provider and token present, the sign-on is tracked
         * and "next" picks onboarding or a registration dialog; any other value does nothing more.
         * A missing value is logged and clears the back stack.
         */
        private fun handleSsoResult(uri: Uri, fragment: WebLoginFragment, provider: SingleSignOnProvider?, idToken: String?) {
            CookieManager.getInstance().removeAllCookies(null)
            if (provider != null && idToken != null) {
                Analytics2.trackSingleSignOn(provider.mRawValue)
                when (uri.getQueryParameter("next")) {
                    "onboarding" -> {
                        fragment.delegate?.clearBackStack()
                        fragment.delegate?.openFragmentWithTransitions(
                            OnboardingFragment.newSingleSignOnInstance(
                                provider,
                                idToken,
                                waitForProfileSync = false,
                                targetMenuItem = ActionModel.fromType(fragment.arguments?.getString("success_target_menu_item_type"))
                            ), null
                        )
                    }
                    "skipOnboarding" -> {
                        Analytics2.trackSkipOnboarding()
                        // Unlike the onboarding branch, the back stack is kept and the
                        // registration dialog gets the profile-sync flag from the arguments.
                        fragment.showDialog(
                            ForceLoginDialogFragment.FACTORY.createRegistration(
                                waitForProfileSync = fragment.arguments?.getBoolean(
                                    "wait_for_profile_sync",
                                    false
                                ) ?: false,
                                targetMenuItem = ActionModel.fromType(fragment.arguments?.getString(
                                    "success_target_menu_item_type")
                                ),
                                loginData = Pair(provider, idToken)
                            ), null
                        )
                    }
                }
            } else {
                Logger2.log(WebLoginFragment::class.java.name, "Failed to extract LoginData")
                fragment.delegate?.clearBackStack()
            }
        }

        /**
         * Reads the username first and requests the password only after a non-null username,
         * choosing the registration or login page object by wasSignUp. The callback gets both
         * values or two nulls, never one alone.
         */
        fun fetchCredentials(webView: WebView?, wasSignUp: Boolean, callback: (username: String?, password: String?) -> Unit) {
            evaluateJs(webView, if (wasSignUp) "oa.i.IRegistrationProcess.getUsername()" else "oa.util.login.getUsername()") { username ->
                if (username == null) {
                    callback.invoke(null, null)
                    return@evaluateJs
                }

                evaluateJs(webView, if (wasSignUp) "oa.i.IRegistrationProcess.getPassword()" else "oa.util.login.getPassword()") { password ->
                    if (password != null) {
                        callback.invoke(username, password)
                    } else {
                        callback.invoke(null, null)
                    }

                }
            }
        }

        /**
         * Same pattern as fetchCredentials: a provider that SingleSignOnProvider.from cannot map
         * ends early with two nulls, and the token is requested only after that.
         */
        fun fetchSsoCredentials(webView: WebView?, callback: (provider: SingleSignOnProvider?, idToken: String?) -> Unit) {
            evaluateJs(webView, "oa.i.IRegistrationProcess.getSsoProvider()") { provider ->
                val ssoProvider =
                    SingleSignOnProvider.from(provider) ?: return@evaluateJs callback.invoke(null, null)

                evaluateJs(webView, "oa.i.IRegistrationProcess.getSsoToken()") { idToken ->
                    if (idToken != null) {
                        callback.invoke(ssoProvider, idToken)
                    } else {
                        callback.invoke(null, null)
                    }
                }

            }
        }

        /**
         * With a null webView nothing is evaluated and the callback is never invoked, so the
         * chained lookups above simply stop.
         */
        fun evaluateJs(webView: WebView?, jsFunction: String, callback: (result: String?) -> Unit) {
            webView?.evaluateJavascript(jsFunction) { result ->
                // Result may be inside quotes, remove them
                unquoteJsResult(callback, result)
            }
        }

        private fun unquoteJsResult(callback: (result: String?) -> Unit, result: String?) {
            // evaluateJavascript reports undefined and null as the text "null", so both, like a
            // null or empty result, reach the callback as null.
            if (result.isNullOrEmpty() || result.equals("null", true)) {
                callback.invoke(null)
            } else {
                // evaluateJavascript returns JSON-encoded values, so a string arrives wrapped in
                // quotes and escaped; for example "\"anna\"" becomes "anna" and "\"a\\\"b\"" becomes
                // a"b. The length check keeps a lone quote character from being read as a string.
                if (result.startsWith("\"") && result.endsWith("\"") && result.length >= 2) {
                    callback.invoke(JSONTokener(result).nextValue() as String)
                } else {
                    // Non-string JSON values pass through as their text, for example a number 42
                    // arrives as "42".
                    callback.invoke(result)
                }
            }
        }

        /**
         * Discards the success flag that removeAllCookies reports in createLoginWithTitle.
         */
        private fun ignoreResult(result: Boolean?) {}

        /** The e-mail registration page, followed by onboarding; the sign-up's login is handled like any web login. */
        @JvmStatic
        fun openEmailLogin(oa: OAX, title: String?): WebLoginFragment = WebLoginFragment().apply {
            arguments = Bundle().apply {
                // No success target is stored and no cookies are cleared here, unlike
                // createSsoRegistration and createLoginWithTitle.
                putString("url", oa.community().user().getDirectEmailRegistrationUrl(false, true))
                putString("module_title", title ?: oa.context.getString(R.string.register))
            }
        }

        @JvmStatic
        fun createEmailLogin(oa: OAX, emailAddress: String): WebLoginFragment {
            return createLoginWithTitle(oa, emailAddress = emailAddress)
        }

        fun createSsoRegistration(
            oa: OAX,
            title: String? = null,
            nativeSignOnProvider: SingleSignOnProvider,
            idToken: String,
            waitForProfileSync: Boolean = false,
            showOnboarding: Boolean = true,
            targetMenuItem: ActionModel? = null
        ): WebLoginFragment {
            // Clears cookies while the fragment is built, before its page loads.
            CookieManager.getInstance()?.removeAllCookies(null)

            val args = Bundle().apply {
                putString(
                    "url",
                    oa.community().user().getNativeSingleSignOnUrl(
                        false,
                        nativeSignOnProvider,
                        idToken,
                        showOnboarding
                    )
                )
                putString("module_title", title ?: oa.context.getString(R.string.register))
                putBoolean("wait_for_profile_sync", waitForProfileSync)
                // With no target, the key is stored with a null value.
                putString("success_target_menu_item_type", targetMenuItem?.type)
            }

            val webViewFragment = WebLoginFragment()
            webViewFragment.arguments = args
            return webViewFragment
        }

        /**
         * Opens the provider's own sign-on page directly, without a native token; Facebook gets
         * the user-agent flag read in onWebViewReady.
         */
        fun createDirectSso(
            oa: OAX,
            title: String?,
            directSignOnProvider: SingleSignOnProvider,
            showOnboarding: Boolean,
            targetMenuItem: ActionModel?
        ): WebLoginFragment {
            val args = Bundle().apply {
                putString(
                    "url",
                    oa.community().user().getDirectSingleSignOnUrl(
                        false,
                        directSignOnProvider,
                        showOnboarding
                    )
                )
                putString("module_title", title ?: oa.context.getString(R.string.register))
                if (directSignOnProvider == SingleSignOnProvider.FACEBOOK) {
                    putBoolean("is_facebook_login", true)
                }
                putString("success_target_menu_item_type", targetMenuItem?.type)
            }
            val webViewFragment = WebLoginFragment()
            webViewFragment.arguments = args
            return webViewFragment
        }

        fun createLoginWithTitle(
            oa: OAX,
            title: String? = null,
            emailAddress: String,
            targetMenuItem: ActionModel? = null
        ): WebLoginFragment {
            val args = Bundle().apply {
                putString(
                    "url",
                    oa.community().user().getLoginUrl(emailAddress)
                )
                // The title falls back to the register string even though this page is a login.
                putString("module_title", title ?: oa.context.getString(R.string.register))
                putString("success_target_menu_item_type", targetMenuItem?.type)
            }
            val cookieManager = CookieManager.getInstance()
            // Cookie removal runs asynchronously and its result is discarded; cookies are then
            // accepted so the login page can set new ones.
            cookieManager.removeAllCookies { ignoreResult(it) }
            cookieManager.setAcceptCookie(true)
            val webViewFragment = WebLoginFragment()
            webViewFragment.arguments = args
            return webViewFragment
        }
    }
}
