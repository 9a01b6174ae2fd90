/*
 * Wraps the shared UserProfileLoader for profile editing. The first read of user fetches the
 * loader's instance, registers it and keeps it, and each edit method forwards to that loader.
 * Until user has been read, every edit method does nothing and the Boolean ones return false.
 * onCleared rolls back pending edits and unregisters the loader.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.User
import app.live.UserProfileLoader
import app.extensions.observeForeverOnce

internal class UserViewModel3(application: Application) : AndroidViewModel(application) {
    private var userRepository: UserProfileLoader? = null

    val user: LiveData<User>
        get() = userRepository ?: run {
            UserProfileLoader.getInstance(getApplication()).also {
                    it.register()
                    this.userRepository = it
                }
        }

    override fun onCleared() {
        super.onCleared()
        userRepository?.also {
            // restore and discardSaved run only while edits are pending, and unregister follows
            // whenever a loader was taken.
            if (it.isPending) {
                it.restore()
                it.discardSaved()
            }
        }
       userRepository?.also(UserProfileLoader::unregister)
    }

    // === edit ===

    fun addGalleryImage(image: Image): Boolean {
        return userRepository?.addImage(image) ?: false
    }

    fun canSave(): Boolean {
        return userRepository?.canSave() ?: false
    }

    fun getImageForUri(uri: String, callback: (Image?) -> Unit) {
        // The image is created inside observeForeverOnce rather than at once; the callback never
        // runs while the loader is unset.
        userRepository?.observeForeverOnce {
            callback.invoke(userRepository?.newImage(uri))
        }
    }

    fun reset() {
        userRepository?.refreshData()
    }

    fun addImage(image: Image): Boolean {
        return userRepository?.attachImage(image) ?: false
    }

    fun removeImage(image: Image): Boolean {
        return userRepository?.removeImage(image) ?: false
    }

    /** Stores the edited user; nothing happens before the user was read. */
    fun saveChanges() {
        userRepository?.saveData()
    }

    fun reloadUser() {
        userRepository?.refreshData()
    }

    fun updateUser(block: (User.Builder, User) -> Unit) {
        // A null user is skipped. Otherwise block edits a builder copied from the current user,
        // and the built result goes through saveAndSet.
        userRepository?.observeForeverOnce {
            if (it != null) {
                it.newBuilder()
                    .also { builder: User.Builder ->
                        block(builder, it)
                        userRepository?.saveAndSet(builder.build())
                    }
            }
        }
    }

    fun updateUserImage(image: Image) {
        // Unlike addImage, which attaches at once, this waits on observeForeverOnce like
        // updateUser.
        userRepository?.observeForeverOnce {
            userRepository?.attachImage(image)
        }
    }
}
