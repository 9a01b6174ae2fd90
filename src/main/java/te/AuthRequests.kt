/*
 * Runs login and logout for a fragment through the loader helper; login forwards the result it
 * gets, possibly null, to the listener, while logout hands the listener over directly.
 */
package te

import androidx.fragment.app.Fragment
import android.os.Bundle
import app.loader.LoaderHelper
import com.zendelix.sdk.JavaResult
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.objects.community.authentication.Session

/** Login and logout requests of a fragment, run through its loaders. */
object AuthRequests {
    @JvmStatic
    fun login(fragment: Fragment, args: Bundle?, listener: ResultListener<JavaResult<Session>?>) =
        LoaderHelper.loadLogin(fragment, args) { listener.onResult(it) }

    @JvmStatic
    fun logout(fragment: Fragment, listener: ResultListener<JavaResult<Unit>>) = LoaderHelper.logout(fragment, listener)
}
