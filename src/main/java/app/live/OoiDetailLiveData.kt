/*
 * Holds the detailed object for one id and gives the base class intent filters for sync-manager
 * resets, several repository types matched for any id ("*"), many per-type repositories matched
 * only for this id, and an offline-maps action. Every load goes through loadDetails. It uses the
 * shared-content loader when a share token is known, otherwise the plain content loader, and
 * writes the result into value from an async callback. refreshData and refresh differ only in
 * whether the load is forced past cached data.
 */
package app.live

import android.app.Application
import android.content.IntentFilter
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import app.shell.ShareTokenCache

/**
 * id is both the key passed to the loaders and the data for the per-type filters, while "*"
 * filters ignore it. type may be null and is passed as-is to both loaders.
 * forceRefreshOnInitialLoad only matters while value is still null.
 */
class OoiDetailLiveData(
    application: Application,
    val id: String,
    val type: OoiType? = null,
    val shareToken: String? = null,
    val forceRefreshOnInitialLoad: Boolean = false
) : BroadcastLiveData<OoiDetailed>(
    application,
    arrayOf(
        IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
        IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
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
        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.COMMENTS, "*"),
        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.COMMENTS, "*"),
        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.PURCHASES, id),
        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.BASKETS, id),
        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.BASKETS, id),
        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_BASKETS, id),
        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_BASKETS, id),
        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.CONDITIONS, id),
        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.CONDITIONS, id),
        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.CHALLENGES, "*"),
        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.CHALLENGES, "*"),
        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_CONDITIONS, id),
        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_CONDITIONS, id),
        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TASKS, id),
        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TASKS, id),
        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.ROUTES, id),
        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.ROUTES, id),
        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_ROUTES, id),
        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_ROUTES, id),
        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.PLANS, id),
        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.PLANS, id),
        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_PLANS, id),
        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_PLANS, id),
        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TRACKS, id),
        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TRACKS, id),
        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_TRACKS, id),
        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_TRACKS, id),
        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.POIS, id),
        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.POIS, id),
        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_POIS, id),
        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_POIS, id),
        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.GASTRONOMIES, id),
        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.GASTRONOMIES, id),
        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_GASTRONOMIES, id),
        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_GASTRONOMIES, id),
        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.IMAGES, id),
        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.IMAGES, id),
        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_IMAGES, id),
        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_IMAGES, id),
        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FACILITIES, id),
        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FACILITIES, id),
        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.SOCIAL_GROUPS, id),
        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.SOCIAL_GROUPS, id),
        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_FACILITIES, id),
        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_FACILITIES, id),
        Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.STARRED_BASKETS, id),
        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.STARRED_BASKETS, id),
        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TEAM_ACTIVITIES, id),
        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TEAM_ACTIVITIES, id),
        IntentFilter().apply {
            // Unlike the Repository-built entries, this filter is matched by action alone.
            addAction("com.zendelix.showcase.api.livedata.OFFLINE_MAPS_CHANGED")
        }
    )
) {

    // A forced load happens here only when the flag is set and nothing has loaded yet. For
    // example, with the flag true and value null this calls loadDetails(true). Once any value has
    // been set, it calls loadDetails(false), so cached data may be served.
    override fun refreshData() {
        loadDetails(forceRefreshOnInitialLoad && value == null)
    }

    // Example: with the flag false and value null, this path allows a cached load. With a value
    // already present, the same call always uses UPDATE.
    override fun refresh() {
        // An explicit refresh always bypasses cached data by using the UPDATE policy. The first load (from register) is
        // refreshData's: with UPDATE, a local item (a new route, a plan) waits for its repository's sync (up to 60 s).
        if (value == null) refreshData() else loadDetails(true)
    }

    private fun loadDetails(forceRefresh: Boolean) {
        // When options is null, the loaders apply their own caching behaviour. Only a forced load
        // builds an UPDATE policy.
        val options: CachingOptions? = if (forceRefresh) {
            CachingOptions.builder()
                .policy(CachingOptions.Policy.UPDATE)
                .build()
        } else {
            null
        }

        (when {
            // A token passed to the constructor is first stored under id. Later instances for the
            // same id that get no token can then reuse it through getToken.
            shareToken != null -> {
                ShareTokenCache.saveToken(
                    getApplication().applicationContext,
                    id,
                    shareToken
                )
                shareToken
            }
            else -> {
                // When no token is stored for id, this yields null, and the elvis below falls
                // through to the plain contents load.
                ShareTokenCache.getToken(
                    getApplication().applicationContext,
                    id
                )
            }
        }?.let {
            // This share load runs only when a token was found. Either request's result is
            // assigned straight to value in the callback, so a null result replaces any earlier
            // value.
            getOax().community().share().load(id, type, it, options)
        } ?: getOax().contents().loadOoi(id, type, options))
            .async { detailed: OoiDetailed? ->
                value = detailed
            }
    }

}
