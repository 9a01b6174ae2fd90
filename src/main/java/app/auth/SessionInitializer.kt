package app.auth

import android.content.Context
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.UserProfileRepository

/** Prepares the local content store and the signed-in user's profile at app start. */
object SessionInitializer {

    /** Blocking: sets up the repositories and loads the user profile; call off the main thread. */
    @JvmStatic
    fun initialize(context: Context) {
        RepositoryManager.instance(context).userProfile.load(UserProfileRepository.userProfileDefaultLocalId()).sync()
    }
}
