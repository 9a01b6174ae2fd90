/*
 * Runs a login as soon as its activity is created and reports the outcome. newInstance packs the
 * single sign-on provider, token and profile-sync flag into the arguments, and onActivityCreated
 * hands them to AuthRequests.login with this fragment as the result listener. onResult forwards
 * the result to the listener, releases the FeatureGate on success, and stores the session in the
 * app config, which is null when the login failed.
 */
package app.auth

import android.os.Bundle
import androidx.annotation.MainThread
import com.zendelix.sdk.JavaResult
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.objects.community.authentication.Session
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.framework.BaseFragment
import kotlin.jvm.JvmStatic
import app.shell.FeatureGate
import te.AuthRequests

/**
 * A Fragment for the desired login method.
 *
 *
 * Use the [LoginFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class LoginFragment : BaseFragment(), ResultListener<JavaResult<Session>?> {

    @JvmField
    @BaseFragment.Delegation
    var listener: LoginListener? = null

    @MainThread
    override fun onResult(result: JavaResult<Session>?) {
        // The listener is called before the gate release and session storage, so at that point
        // neither has been applied yet.
        listener?.onLoginResult(this, result)
        // Only a successful result releases the gate; a null or failed result leaves it as it was.
        if (result?.isSuccess == true) {
            FeatureGate.getInstance(requireContext()).release()
        }
        // Skipped without error when no app config is available.
        OAApplication.getAppConfig(context)?.storeSession(context, result?.getOrNull())
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        AuthRequests.login(this, arguments, this)
    }

    interface LoginListener {
        @MainThread
        fun onLoginResult(fragment: LoginFragment, loginResult: JavaResult<Session>?)
    }

    companion object {
        @JvmStatic
        fun newInstance(
            singleSignOnProvider: SingleSignOnProvider,
            singleSignOnIdToken: String,
            waitForProfileSync: Boolean
        ): LoginFragment {
            return LoginFragment().apply {
                // onActivityCreated passes this bundle unchanged to AuthRequests.login.
                arguments = Bundle().apply {
                    putSerializable("login_single_sign_on_provider", singleSignOnProvider)
                    putString("login_single_sign_on_token", singleSignOnIdToken)
                    putBoolean("wait_for_profile_sync", waitForProfileSync)
                }
            }
        }
    }
}
