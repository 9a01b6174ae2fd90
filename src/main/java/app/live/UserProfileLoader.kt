/*
 * Keeps one live User profile for the app. Its private constructor is reached only through the
 * SingletonHolder companion, which supplies the Application. It gives OoiEditLiveData the
 * userProfile repository, no foreign repository, the default local profile id and no arguments. It
 * also passes filters for profile changes, social following, follower and blocking broadcasts, and
 * sync manager resets. Edits go through applyChanges as a builder copy, and refreshUserProfile
 * reloads the stored profile on demand.
 */
package app.live

import android.app.Application
import android.content.IntentFilter
import app.display.SingletonHolder
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.UserProfileRepository
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.sdk.objects.ooi.verbose.User

class UserProfileLoader private constructor(
    application: Application
) : OoiEditLiveData<User>(
    application,
    RepositoryManager.instance(application).userProfile,
    null,
    UserProfileRepository.userProfileDefaultLocalId(),
    null,
    userProfileFilters()
) {

    /**
     * This uses the same builder round trip as the detail loaders: block edits the builder from
     * data.newBuilder(), and build returns the new User.
     */
    override fun applyChanges(data: User, block: (OoiDetailedBuilder<*, *>) -> Unit): User {
        return data.newBuilder().also(block).build()
    }

    override val isSyncEnabled = false

    /** Loads the stored profile again unless one is set and [force] is false; [onDone] runs after. */
    fun refreshUserProfile(force: Boolean, onDone: () -> Unit) {
        // The early exit still calls onDone, so the caller gets its callback on this path too.
        // `return onDone()` compiles because onDone returns Unit.
        if (!force && isNonNullValueSet()) return onDone()
        // This loads by the same default local id the constructor used. A null result leaves value
        // unchanged, but onDone still runs.
        RepositoryManager.instance(getApplication()).userProfile
            .load(UserProfileRepository.userProfileDefaultLocalId())
            .async { user -> user?.let { value = it }; onDone() }
    }

    /**
     * Because the constructor is private, this companion is the only way to get the loader.
     * SingletonHolder receives the constructor reference with Application as its argument type.
     */
    companion object : SingletonHolder<UserProfileLoader, Application>(::UserProfileLoader) {

        // Reacts to profile changes, social relation changes and sync manager resets
        private fun userProfileFilters() = arrayOf(
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.USER_PROFILE, "*"),
            Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.SOCIAL_FOLLOWING, "*"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.SOCIAL_FOLLOWING, "*"),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.SOCIAL_FOLLOWING, "*"),
            Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.SOCIAL_FOLLOWERS, "*"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.SOCIAL_FOLLOWERS, "*"),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.SOCIAL_FOLLOWERS, "*"),
            Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.SOCIAL_BLOCKING, "*"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.SOCIAL_BLOCKING, "*"),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.SOCIAL_BLOCKING, "*"),
            Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.SOCIAL_BLOCKERS, "*"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.SOCIAL_BLOCKERS, "*"),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.SOCIAL_BLOCKERS, "*"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
        )
    }

}
