/*
 * Extends the async data view model for tracks with description generation, recalculation of the
 * path from its stored original, and a lazily registered user profile loader. Every change to the
 * track goes through updateCurrentTrack, which reads the current track once, rebuilds it and
 * stores it with saveAndSet. Track data comes from a TrackSyncStore. prepareForSync marks the
 * track as allowed to sync when it is not. The user loader is created on the first loadUserData
 * call, and onCleared saves any pending changes before unregistering it.
 */
package app.viewmodel

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.LiveData
import app.extensions.toMetrics
import app.extensions.observeForeverOnce
import app.live.OoiEditLiveData
import app.live.TrackSyncStore
import app.live.UserProfileLoader
import com.zendelix.navigation.NavigationUtils
import com.zendelix.sdk.api.sync.isAllowedToSync
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.OAApplication

open class TrackDetailViewModel(application: Application) : AsyncDataViewModel<Track, Track.Builder>(application) {

    private var userProfileLoader: UserProfileLoader? = null

    fun createDescription(addTimeToTitle: Boolean = true, forceUpdate: Boolean = true) {
        // The busy flag is set before the track is read. It is cleared in the async callback
        // before the result type is checked, so a result that is not a Track still clears it.
        isBusyLiveData().value = true

        currentTrack().observeForeverOnce { track ->
            val isTimeEnabled = OAApplication.getAppConfig(getApplication())?.isDebugMode() ?: false
            NavigationUtils.createDescription(oax(), track, isTimeEnabled, addTimeToTitle, forceUpdate)
                .async { ooiDetailed ->
                    isBusyLiveData().value = false

                    if (ooiDetailed !is Track) return@async

                    updateCurrentTrack { builder, _ ->
                        builder.title(ooiDetailed.title)
                        builder.texts(ooiDetailed.texts)
                    }
                }
        }
    }

    override fun updateCurrentTrack(block: (Track.Builder, Track) -> Unit) {
        currentTrack().observeForeverOnce { track ->
            track?.run {
                val builder = newBuilder()
                block(builder, this)
                currentTrack().saveAndSet(builder.build())
            }
        }
    }

    override fun onCleared() {
        super.onCleared()

        userProfileLoader?.let {
            if (it.isPending) {
                it.save()
            }
            it.unregister()
        }
    }

    fun refreshUser() {
        userProfileLoader?.refreshUserProfile(true) {
            // no-op
        }
    }

    /**
     * Returns a copy with the flag set when syncing is not yet allowed, or null when the track
     * already allows it.
     */
    override fun prepareForSync(current: Track): Track? {
        if (!current.isAllowedToSync) {
            return current.newBuilder().isAllowedToSync(true).build()
        }

        return null
    }

    /**
     * Returns false when there is no track, no original path, or no metrics can be derived.
     * Otherwise it rebuilds the path from the original's meta and segments. It then recomputes
     * metrics from the existing elevation profile, keeps the old speed, and queues the update
     * through updateCurrentTrack.
     */
    fun recalculateFromOriginal(): Boolean {
        val track = trackLiveData().value ?: return false
        val original = track.path.original ?: return false

        val tourPath = track.path.newBuilder()
            .meta(original.meta)
            .segments(original.segments)
            .original(original)
            .build()

        val elevationProfile = track.metrics?.elevation?.elevationProfile

        return tourPath.toMetrics(elevationProfile)?.let {
            it.newBuilder()
                ?.speed(track.metrics?.speed)
                ?.build()
        }?.also { metrics ->
            updateCurrentTrack { builder, _ ->
                builder.point(tourPath.point)
                builder.path(tourPath)
                builder.bbox(tourPath.bbox)
                builder.metrics(metrics)
            }
        } != null
    }

    override fun createEditLiveData(
        application: Application,
        id: String?,
        fragmentArgs: Bundle?,
        initialArgs: Bundle?,
    ): OoiEditLiveData<Track> =
        TrackSyncStore(application, id, initialArgs)

    fun updateUser(updatedData: User) {
        userProfileLoader?.saveAndSet(updatedData)
    }

    /**
     * Returns the same loader on later calls, so it is registered only once per view model.
     */
    fun loadUserData(): LiveData<User> {
        userProfileLoader?.let {
            return it
        }

        val userData = UserProfileLoader.getInstance(getApplication())
        userData.register()
        userProfileLoader = userData

        return userData
    }
}
