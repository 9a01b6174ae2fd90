/*
 * Edit view model for a social group, backed by a SocialGroupSyncStore, plus a cached loader for
 * the owner's profile.
 */
package app.viewmodel

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.LiveData
import app.live.BroadcastLiveData
import app.live.OoiEditLiveData
import app.live.SocialGroupSyncStore
import app.live.UserProfileLoader
import app.extensions.observeForeverOnce
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup
import com.zendelix.sdk.objects.ooi.verbose.User

class SocialGroupEditViewModel(application: Application) :
    AsyncDataViewModel<SocialGroup, SocialGroup.Builder>(application) {

    override fun edit(block: (SocialGroup.Builder, SocialGroup) -> Unit) {
        // Waits once for the next value. applyBlock then copies the group into a builder, lets the
        // block change it and saves the built result through saveAndSet; a null group does
        // nothing.
        liveData().observeForeverOnce { applyBlock(block, this, it) }
    }

    /**
     * The first call registers the loader returned by getInstance and caches it, so later calls
     * neither fetch it nor register it again.
     */
    fun getOwner(): LiveData<User?> = owner ?: UserProfileLoader.getInstance(getApplication<Application>()).also {
        it.register()
        owner = it
    }

    companion object {
        private fun applyBlock(block: (SocialGroup.Builder, SocialGroup) -> Unit, viewModel: SocialGroupEditViewModel, group: SocialGroup?) {
            if (group == null) return
            val builder = group.newBuilder()!!
            block(builder, group)
            viewModel.liveData().saveAndSet(builder.build())
        }
    }

    private var owner: UserProfileLoader? = null

    override fun createLoader(
        application: Application,
        id: String?,
        fragmentArgs: Bundle?,
        initialArgs: Bundle?
    ): OoiEditLiveData<SocialGroup> = SocialGroupSyncStore(application, id, initialArgs)
}
