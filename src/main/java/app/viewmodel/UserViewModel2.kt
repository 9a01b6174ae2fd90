/*
 * Exposes the UserProfileLoader returned by getInstance as user LiveData, registering it on the
 * first getUser call and unregistering it in onCleared.
 */
package app.viewmodel

import android.app.Application
import androidx.fragment.app.Fragment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import app.live.UserProfileLoader
import com.zendelix.sdk.objects.ooi.verbose.User

public class UserViewModel2(application: Application) : AndroidViewModel(application) {
    private var userSource: UserProfileLoader? = null

    override fun onCleared() {
        super.onCleared()
        userSource?.unregister()
    }

    fun getUser(): LiveData<User?> {
        return userSource ?: (UserProfileLoader.getInstance(getApplication()) as UserProfileLoader)
            .also {
                it.register()
                userSource = it
            }
    }

    companion object {

        @JvmStatic
        fun getUserFromFragment(fragment: Fragment): LiveData<User?> {
            val activity = fragment.activity
            // Scopes the view model to the hosting activity when there is one, so fragments of the
            // same activity share one instance; a fragment without an activity gets its own.
            return if (activity != null) {
                ViewModelProvider(activity).get(UserViewModel2::class.java)
            } else {
                ViewModelProvider(fragment).get(UserViewModel2::class.java)
            }.getUser()
        }
    }

}
