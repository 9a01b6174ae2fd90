/*
 * Backs a team activity screen with three cached live data: recommended team activity snippets,
 * team activities loaded from the repository with an empty query, and the participants of one team
 * activity. Each is built and registered on first request and is given filters for both sync
 * manager reset actions and for create, update and delete broadcasts on team activities with the
 * wildcard id. refresh and load forward only to the live data requested so far. refresh loads with
 * the UPDATE caching policy and load uses default options, and onCleared unregisters them all.
 */
package app.viewmodel

import android.app.Application
import android.content.IntentFilter
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.live.BroadcastLiveData
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.community.query.UserRecommendationsQuery
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.query.TeamActivitiesRepositoryQuery
import com.zendelix.sdk.objects.ooi.TeamActivityParticipant
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.TeamActivity

class TeamActivityViewModel2(application: Application) : AndroidViewModel(application) {

    /**
     * Each field is null until its getter runs. refresh, load and onCleared skip null fields, so
     * only data that was requested is touched.
     */
    private var snippets: BroadcastLiveData<List<OoiSnippet>>? = null
    private var teamActivities: BroadcastLiveData<List<TeamActivity>>? = null
    private var participants: BroadcastLiveData<List<TeamActivityParticipant>>? = null

    override fun onCleared() {
        super.onCleared()

        snippets?.unregister()
        teamActivities?.unregister()
        participants?.unregister()
    }

    fun snippets(): LiveData<List<OoiSnippet>> {
        snippets?.let { return it }

        // The same five filters are passed to all three live data: the two sync manager reset
        // actions plus create, update and delete of TEAM_ACTIVITIES for any id.
        val result = RecommendedTeamActivitiesLiveData(
            getApplication(),
            arrayOf(
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.TEAM_ACTIVITIES, "*"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TEAM_ACTIVITIES, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TEAM_ACTIVITIES, "*")
            )
        )

        snippets = result
        result.register()
        return result
    }

    fun teamActivities(): LiveData<List<TeamActivity>> {
        teamActivities?.let { return it }

        // This is built inline as an anonymous subclass. this@TeamActivityViewModel2 selects the
        // view model's getApplication rather than the live data's own.
        val result: BroadcastLiveData<List<TeamActivity>> =
            object : BroadcastLiveData<List<TeamActivity>>(
                getApplication(),
                arrayOf(
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                    Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.TEAM_ACTIVITIES, "*"),
                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TEAM_ACTIVITIES, "*"),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TEAM_ACTIVITIES, "*")
                )
            ) {
                override fun refresh() {
                    // The only difference from refreshData is the UPDATE caching policy passed
                    // here in place of default caching options.
                    RepositoryManager.instance(this@TeamActivityViewModel2.getApplication<Application>())
                        .teamActivities
                        .loadTeamActivities(
                            TeamActivitiesRepositoryQuery.builder()
                                .build(),
                            CachingOptions.builder()
                                .policy(CachingOptions.Policy.UPDATE)
                                .build()
                        )
                        .async { value = it }
                }

                override fun refreshData() {
                    RepositoryManager.instance(this@TeamActivityViewModel2.getApplication<Application>())
                        .teamActivities
                        .loadTeamActivities(
                            TeamActivitiesRepositoryQuery.builder()
                                .build()
                        )
                        .async { value = it }
                }
            }

        teamActivities = result
        result.register()
        return result
    }

    /**
     * Once created, the cached participants are returned for any id, so a later call with a
     * different id still gets the first activity's list. With nothing cached, a null id returns
     * null and caches nothing.
     */
    fun participants(id: String?): BroadcastLiveData<List<TeamActivityParticipant>>? {
        participants?.let { return it }

        id ?: return null

        return TeamActivityParticipantsLiveData(
            id,
            getApplication(),
            arrayOf(
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.TEAM_ACTIVITIES, "*"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TEAM_ACTIVITIES, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TEAM_ACTIVITIES, "*")
            )
        ).also {
            participants = it
            it.register()
        }
    }

    fun refresh() {
        // Forwards to the UPDATE-policy load of each live data created so far.
        snippets?.refresh()
        teamActivities?.refresh()
        participants?.refresh()
    }

    fun load() {
        // Forwards to the default-options load of the same live data.
        snippets?.refreshData()
        teamActivities?.refreshData()
        participants?.refreshData()
    }

    private class RecommendedTeamActivitiesLiveData(
        application: Application,
        filters: Array<IntentFilter>
    ) : BroadcastLiveData<List<OoiSnippet>>(application, filters) {

        override fun refresh() {
            // Asks community recommendations for team activity snippets only, and the callback
            // assigns the list as the value.
            oax.communityX().recommendations()
                .findOoiSnippets(
                    UserRecommendationsQuery.builder()
                        .type(UserRecommendationsQuery.Type.TEAM_ACTIVITIES)
                        .build(),
                    CachingOptions.builder()
                        .policy(CachingOptions.Policy.UPDATE)
                        .build()
                )
                .async { value = it }
        }

        override fun refreshData() {
            oax.communityX().recommendations()
                .findOoiSnippets(
                    UserRecommendationsQuery.builder()
                        .type(UserRecommendationsQuery.Type.TEAM_ACTIVITIES)
                        .build()
                )
                .async { value = it }
        }
    }

    private class TeamActivityParticipantsLiveData(
        private val id: String,
        application: Application,
        filters: Array<IntentFilter>
    ) : BroadcastLiveData<List<TeamActivityParticipant>>(application, filters) {

        /**
         * Besides the UPDATE policy, this load sets maxStale(-1). Only the participants of the
         * loaded activity are kept, and a null activity makes the value null.
         */
        override fun refresh() {
            oax.contents()
                .loadTeamActivity(
                    id,
                    CachingOptions.builder()
                        .policy(CachingOptions.Policy.UPDATE)
                        .maxStale(-1)
                        .build()
                )
                .async { value = it?.participants }
        }

        override fun refreshData() {
            oax.contents().loadTeamActivity(id).async { value = it?.participants }
        }
    }
}
