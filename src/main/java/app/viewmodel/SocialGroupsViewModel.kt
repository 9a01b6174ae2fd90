/*
 * Serves four live lists about social groups: the user's group snippets, recommended group
 * snippets, full groups and one group's participants. All four listen to the same five intent
 * filters, and each getter builds its own copy of them. The snippet lists come from the SDK filter
 * and recommendation APIs, while groups and participants come from the social-groups repository.
 * In each list, refreshData loads with default caching and refresh passes the UPDATE policy; the
 * view model's refresh calls refresh on every list created so far.
 */
package app.viewmodel

import android.app.Application
import android.content.IntentFilter
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.live.BroadcastLiveData
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.community.query.UserRecommendationsQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.filter.SocialGroupFilterQuery
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.query.SocialGroupsRepositoryQuery
import com.zendelix.sdk.objects.ooi.SocialGroupParticipant
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup

/**
 * Each list is created lazily on first access and registered for sync broadcasts, so it refreshes
 * when social groups are created, updated or deleted, or the sync manager resets, until the view
 * model is cleared.
 */
class SocialGroupsViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * These fields stay null until their getter runs; onCleared and refresh skip the ones still
     * null.
     */
    private var socialGroupSnippetsData: BroadcastLiveData<List<OoiSnippet>>? = null
    private var recommendedSnippetsData: BroadcastLiveData<List<OoiSnippet>>? = null
    private var groups: BroadcastLiveData<List<SocialGroup>>? = null
    private var participantsData: BroadcastLiveData<List<SocialGroupParticipant>>? = null

    override fun onCleared() {
        super.onCleared()
        socialGroupSnippetsData?.unregister()
        recommendedSnippetsData?.unregister()
        groups?.unregister()
        participantsData?.unregister()
    }

    val socialGroupSnippets: LiveData<List<OoiSnippet>>
        get() {
            if (socialGroupSnippetsData == null) {
                // The two sync-manager reset actions, plus create, update and delete broadcasts
                // for any social group id ("*").
                val filters = arrayOf(
                        IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                        IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                        Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.SOCIAL_GROUPS, "*"),
                        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.SOCIAL_GROUPS, "*"),
                        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.SOCIAL_GROUPS, "*"))
                // A named subclass; its data comes from the SDK filter API, not from the
                // repository.
                socialGroupSnippetsData = UserSocialGroupSnippetsData(getApplication(), filters).apply { register() }
            }
            return socialGroupSnippetsData!!
        }

    val socialGroups: LiveData<List<SocialGroup>>
        get() {
            if (groups == null) {
                val filters = arrayOf(
                        IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                        IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                        Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.SOCIAL_GROUPS, "*"),
                        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.SOCIAL_GROUPS, "*"),
                        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.SOCIAL_GROUPS, "*"))
                // Loads every social group through the repository with an empty query.
                groups = object : BroadcastLiveData<List<SocialGroup>>(getApplication(), filters) {
                    override fun refreshData() {
                        RepositoryManager.instance(this@SocialGroupsViewModel.getApplication<Application>()).socialGroups
                                .loadSocialGroups(SocialGroupsRepositoryQuery.builder().build())
                                .async { value = it }
                    }

                    // Same empty query as refreshData, with UPDATE caching options added.
                    override fun refresh() {
                        RepositoryManager.instance(this@SocialGroupsViewModel.getApplication<Application>()).socialGroups
                                .loadSocialGroups(
                                        SocialGroupsRepositoryQuery.builder().build(),
                                        CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build())
                                .async { value = it }
                    }
                }.apply { register() }
            }
            return groups!!
        }

    /**
     * Only the first non-null id creates the live data; later calls return it whatever id they
     * pass. For example, getParticipants("a") and then getParticipants("b") both give the
     * participants of "a". A null id returns null before creation and the existing data after it.
     */
    fun getParticipants(id: String?): BroadcastLiveData<List<SocialGroupParticipant>>? {
        if (participantsData == null) {
            if (id == null) {
                return null
            }
            val filters = arrayOf(
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                    Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.SOCIAL_GROUPS, "*"),
                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.SOCIAL_GROUPS, "*"),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.SOCIAL_GROUPS, "*"))
            participantsData = object : BroadcastLiveData<List<SocialGroupParticipant>>(getApplication(), filters) {
                override fun refreshData() {
                    // The repository may hand back no request, in which case nothing loads and the
                    // value stays as it was; otherwise the participants of the loaded group are
                    // posted, or null when the group is null.
                    val request = RepositoryManager.instance(this@SocialGroupsViewModel.getApplication<Application>()).socialGroups.load(id)
                    request?.async(ResultListener { value = it?.participants })
                }

                // This path skips the repository: it loads the ooi as a SOCIAL_GROUP through the
                // SDK with the UPDATE policy and maxStale(-1). A result that is not a SocialGroup
                // posts null.
                override fun refresh() {
                    oax
                            .contents()
                            .loadOoi(id, OoiType.SOCIAL_GROUP, CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).maxStale(-1).build())
                            .async { value = (it as? SocialGroup)?.participants }
                }
            }.apply { register() }
        }
        return participantsData
    }

    val recommendedSnippets: LiveData<List<OoiSnippet>>
        get() {
            if (recommendedSnippetsData == null) {
                val filters = arrayOf(
                        IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                        IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                        Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.SOCIAL_GROUPS, "*"),
                        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.SOCIAL_GROUPS, "*"),
                        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.SOCIAL_GROUPS, "*"))
                recommendedSnippetsData = RecommendedSocialGroupSnippetsData(getApplication(), filters).apply { register() }
            }
            return recommendedSnippetsData!!
        }

    /**
     * Each list already created reloads with the UPDATE policy; lists never accessed stay
     * uncreated.
     */
    fun refresh() {
        groups?.refresh()
        socialGroupSnippetsData?.refresh()
        recommendedSnippetsData?.refresh()
        participantsData?.refresh()
    }

    /**
     * The user's social group snippets, found through the filter API with an empty filter query.
     */
    class UserSocialGroupSnippetsData(application: Application, filters: Array<IntentFilter>) : BroadcastLiveData<List<OoiSnippet>>(application, filters) {
        /**
         * Null caching options, against the UPDATE options in refresh.
         */
        public override fun refreshData() {
            oax
                    .filterX()
                    .findSocialGroupSnippets(SocialGroupFilterQuery.builder().build(), null)
                    .async { value = it }
        }

        public override fun refresh() {
            oax
                    .filterX()
                    .findSocialGroupSnippets(
                            SocialGroupFilterQuery.builder().build(),
                            CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build())
                    .async { value = it }
        }
    }

    /**
     * Snippets recommended to the user, limited to the SOCIAL_GROUPS recommendation type.
     */
    class RecommendedSocialGroupSnippetsData(application: Application, filters: Array<IntentFilter>) : BroadcastLiveData<List<OoiSnippet>>(application, filters) {
        public override fun refreshData() {
            oax
                    .communityX()
                    .recommendations()
                    .findOoiSnippets(
                            UserRecommendationsQuery.builder().type(UserRecommendationsQuery.Type.SOCIAL_GROUPS).build())
                    .async { value = it }
        }

        /**
         * Same recommendation query as refreshData, with UPDATE caching options added.
         */
        public override fun refresh() {
            oax
                    .communityX()
                    .recommendations()
                    .findOoiSnippets(
                            UserRecommendationsQuery.builder().type(UserRecommendationsQuery.Type.SOCIAL_GROUPS).build(),
                            CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build())
                    .async { value = it }
        }
    }
}
