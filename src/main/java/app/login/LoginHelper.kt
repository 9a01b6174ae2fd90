package app.login

import android.os.Bundle
import androidx.fragment.app.Fragment
import app.loader.LoaderHelper
import com.zendelix.sdk.JavaResult
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.objects.community.authentication.Session

/** Login requests of a fragment, run through its loaders so a recreated fragment reconnects. */
object LoginHelper {
    /** Logs in again with the stored session. */
    @JvmStatic
    fun autoLogin(fragment: Fragment, resultListener: ResultListener<JavaResult<Session>>) =
        LoaderHelper.loadAutoLogin(fragment, resultListener)

    /** Logs in with the credentials or single sign-on token in [args]. */
    @JvmStatic
    fun login(fragment: Fragment, args: Bundle?, resultListener: ResultListener<JavaResult<Session>>) =
        LoaderHelper.loadLogin(fragment, args, resultListener)
}
