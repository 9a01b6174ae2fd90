/*
 * Exposes the user profile from UserProfileLoader.getInstance and registers that loader the first
 * time user is read. When the ViewModel is cleared, pending changes are saved and then the loader
 * is unregistered.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.live.UserProfileLoader
import com.zendelix.sdk.objects.ooi.verbose.User

class UserViewModel(application: Application) : AndroidViewModel(application) {

  private var userLoader: UserProfileLoader? = null

  public override fun onCleared() {
    super.onCleared()
    // save runs only when a loader exists and isPending is true.
    if (userLoader?.isPending == true) {
      userLoader?.save()
    }
    userLoader?.unregister()
  }

  val user: LiveData<User>
    get() {
      userLoader?.let { return it }

      return (UserProfileLoader.getInstance(getApplication()) as UserProfileLoader).also { loader ->
        loader.register()
        userLoader = loader
      }
    }

}
