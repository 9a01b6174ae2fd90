/*
 * Triggers a logout once its activity is created and reports back: onActivityCreated calls
 * AuthRequests.logout with this fragment as the listener, and onResult records the logout in
 * analytics before passing the result on to the optional LogoutListener.
 */
package app.auth

import android.os.Bundle
import androidx.annotation.MainThread
import com.zendelix.sdk.JavaResult
import com.zendelix.sdk.ResultListener
import com.zendelix.showcase.Analytics2
import com.zendelix.showcase.framework.BaseFragment
import kotlin.jvm.JvmStatic
import te.AuthRequests

/**
 *  A Fragment for logging out.
 */
class LogoutFragment : BaseFragment(), ResultListener<JavaResult<Unit>> {

    @JvmField
    @BaseFragment.Delegation
    var listener: LogoutListener? = null

    @MainThread
    override fun onResult(result: JavaResult<Unit>) {
        // Tracked for every result, whether the logout succeeded or failed.
        Analytics2.trackLogout()
        listener?.onLogoutResult(this, result)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        AuthRequests.logout(this, this)
    }

    interface LogoutListener {
        @MainThread
        fun onLogoutResult(fragment: LogoutFragment, logoutResult: JavaResult<Unit>)
    }

    companion object {
        @JvmStatic
        fun newInstance(): LogoutFragment = LogoutFragment()
    }
}
