/*
 * Runs a login when the screen starts and, once the result is a session with a token, loads the
 * onboarding web page for that token. It wires up a toolbar skip item and a JavaScript bridge
 * through which the page reports whether it can be skipped, its current step and its title.
 * onResult handles the login outcome. shouldOverrideUrl watches for the app-scheme "onboarded
 * user" link, which ends onboarding by closing the screen and opening an optional target menu
 * item. The skip item reaches the same end through finishOnboarding, and leaving the screen for
 * good requests a community sync.
 */
package app.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.JavascriptInterface
import app.login.LoginHelper
import app.menu.ActionModel
import com.zendelix.gozo.R
import com.zendelix.sdk.JavaResult
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.CommunityUserApiException
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.community.authentication.Session
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider
import com.zendelix.showcase.Analytics2
import dialog.AlertDialogFragment

/**
 * A fragment that logs the user in and then shows the onboarding web page in a WebView.
 */
class OnboardingFragment : WebViewFragment2(), ResultListener<JavaResult<Session>> {

    /**
     * Holds the last step name the page reported and is used only to tag the skip event. It is
     * null until the page reports a step.
     */
    private var currentStep: String? = null

    override fun shouldOverrideUrl(url: String?): Boolean {
        var overridden = false
        if (url != null) {
            Uri.parse(url)?.let { uri ->
                val scheme = getString(R.string.app_uri_scheme_generic)
                val brandScheme = getString(R.string.app__url_scheme)
                val host = getString(R.string.app_uri_host_onboarded_user)
                // Either app scheme matches, compared ignoring case, but the host must also equal
                // the onboarded-user host. Every other link returns false.
                if (scheme.equals(uri.scheme, true) || brandScheme.equals(uri.scheme, true)) {
                    if (host.equals(uri.host, true)) {
                        Analytics2.trackLogin()
                        delegate.close()
                        // The target comes from the "success_target_menu_item_type" argument. When
                        // this yields null, only the tracking and the close above happen.
                        val targetMenuItem: ActionModel? = ActionModel.fromMenuItemType(arguments?.getString("success_target_menu_item_type"))
                        targetMenuItem?.let { menuItem ->
                            val launchIntent = (when (menuItem) {
                                // Only the SEARCH target is given an intent; every other target is
                                // opened with a null intent.
                                ActionModel.SEARCH -> Intent("trigger_dialogs_at_appstart")
                                else               -> null
                            })
                            // openMenuItem is the fallback, used only when handleMenuItem reports
                            // that the item was not handled.
                            if (!delegate.handleMenuItem(menuItem, launchIntent)) {
                                delegate.openMenuItem(menuItem, launchIntent)
                            }
                        }
                        overridden = true
                    }
                }
            }
        }
        return overridden
    }

    override fun onResult(result: JavaResult<Session>?) {
        // A null result, or any failure other than CommunityUserApiException, is shown as a
        // connection problem. A CommunityUserApiException falls through to the else branch below,
        // which shows the exception's own message.
        if (result == null || result.isFailure && result.exceptionOrNull() !is CommunityUserApiException) {
            showDialog(
                AlertDialogFragment.builder()
                    .message(getString(R.string.no_internet_connect))
                    .positiveButton(getString(R.string.ok))
                    .build(),
                null
            )
        } else {
            val session = result.getOrNull()
            val token = session?.token
            if (result.isSuccess && token != null) {
                // Checking for an existing skip item keeps a repeated successful result from
                // inflating the menu a second time.
                if (toolbar?.menu?.findItem(R.id.item_skip) == null) {
                    toolbar?.inflateMenu(R.menu.skip_menu)
                }

                // The skip item stays hidden until the page calls notifySkippable(true).
                setSkipItemVisible(false)

                toolbar?.setOnMenuItemClickListener {
                    if (it.itemId == R.id.item_skip) {
                        currentStep?.let { step -> Analytics2.trackSkip(step) }
                        finishOnboarding(null)
                    }
                    // Returning true marks every menu click as consumed, not only clicks on the
                    // skip item.
                    true
                }

                // Removing the interface first replaces any bridge added by an earlier result, so
                // the page sees the newest "Onboarding" object.
                webView?.removeJavascriptInterface("Onboarding")
                webView?.addJavascriptInterface(OnboardingJsBridge(), "Onboarding")

                updateUrl(OAX(requireContext()).community().user().getOnboardingUrl(false, token))
            } else {
                showDialog(
                    AlertDialogFragment.builder()
                        .message(result.exceptionOrNull()?.message ?: getString(R.string.unknown_error))
                        .positiveButton(getString(R.string.ok))
                        .build(),
                    null
                )
            }
        }
    }

    /**
     * JavaScript interface exposed to the onboarding page as "Onboarding".
     */
    inner class OnboardingJsBridge {

        /**
         * Called from the page's JavaScript; the work is posted to the fragment's handler.
         */
        @JavascriptInterface
        fun notifySkippable(skippable: Boolean) {
            // WebView calls JavaScript interface methods on a background thread. Posting to the
            // handler means the toolbar and the fields are only touched from the handler's thread.
            this@OnboardingFragment.handler.post {
                this@OnboardingFragment.setSkipItemVisible(skippable)
            }
        }

        /**
         * Called from the page's JavaScript; the work is posted to the fragment's handler.
         */
        @JavascriptInterface
        fun notifyStepChange(stepName: String) {
            this@OnboardingFragment.handler.post {
                this@OnboardingFragment.currentStep = stepName
            }
        }

        /**
         * Called from the page's JavaScript; the work is posted to the fragment's handler.
         */
        @JavascriptInterface
        fun notifyTitleChange(title: String) {
            this@OnboardingFragment.handler.post {
                toolbar?.title = title
            }
        }
    }

    /** Ends onboarding as the page's "onboarded user" link does; without [url] that link is built. */
    private fun finishOnboarding(url: String?) {
        // The built link is the generic scheme, then "://", then the onboarded-user host. It
        // passes both checks in shouldOverrideUrl, so skipping runs the full finish path.
        shouldOverrideUrl(url ?: getString(R.string.app_uri_scheme_generic) + "://" + getString(R.string.app_uri_host_onboarded_user))
    }

    fun setSkipItemVisible(show: Boolean) {
        toolbar?.menu?.findItem(R.id.item_skip)?.isVisible = show
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Analytics2.trackScreen()

        // When there are no arguments this is null, which takes the ordinary login path.
        val autoLogin = arguments?.getBoolean("auto_login")
        if (autoLogin == true) {
            LoginHelper.autoLogin(this, resultListener = this)
        } else {
            LoginHelper.login(this, arguments, resultListener = this)
        }
    }

    override fun onStop() {
        super.onStop()

        // isRemoving is true only while the fragment is being removed. The sync is therefore not
        // requested when the screen is only stopped, for example when the app goes to the
        // background.
        if (isRemoving) {
            RepositoryManager.instance(requireContext()).requestCommunitySync()
        }
    }

    companion object {
        @JvmStatic
        fun newSingleSignOnInstance(
            singleSignOnProvider: SingleSignOnProvider,
            singleSignOnIdToken: String,
            waitForProfileSync: Boolean,
            targetMenuItem: ActionModel?
        ): OnboardingFragment {
            return OnboardingFragment().apply {
                val args = Bundle()

                args.putSerializable("login_single_sign_on_provider", singleSignOnProvider)
                args.putString("login_single_sign_on_token", singleSignOnIdToken)
                args.putBoolean("wait_for_profile_sync", waitForProfileSync)
                args.putString("success_target_menu_item_type", targetMenuItem?.menuItemType)
                // Both factories set auto_login to false, so these instances log in using their
                // single sign-on or credential arguments.
                args.putBoolean("auto_login", false)

                arguments = args
            }
        }

        fun newLoginInstance(
            username: String,
            password: String,
            waitForProfileSync: Boolean,
            targetMenuItem: ActionModel?
        ): OnboardingFragment {
            return OnboardingFragment().apply {
                val args = Bundle()

                args.putString("login_user_name", username)
                args.putString("login_password", password)
                args.putBoolean("wait_for_profile_sync", waitForProfileSync)
                args.putString("success_target_menu_item_type", targetMenuItem?.menuItemType)
                args.putBoolean("auto_login", false)

                arguments = args
            }
        }
    }
}
