/*
 * Exposes the challenges page and the challenge list as two broadcast-driven LiveData loaders that
 * are created lazily. Each getter builds its loader on first access with the same five intent
 * filters, stores it, registers it and from then on returns the stored one. refresh and
 * forceRefresh only reach loaders that a getter has already created, and before that they do
 * nothing. Each loader has two load paths: refreshData loads with the default caching options and
 * refresh passes the UPDATE caching policy, and both set the result as the loader's value.
 */
package app.viewmodel

import android.app.Application
import android.content.IntentFilter
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.live.BroadcastLiveData
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.query.ChallengesRepositoryQuery
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.project.ProjectPage

class ChallengesViewModel2(application: Application) : AndroidViewModel(application) {

    override fun onCleared() {
        super.onCleared()
        challengesLoader?.unregister()
        projectPageLoader?.unregister()
    }

    val projectPage: LiveData<ProjectPage?>
        get() {
            // The loader is stored in the field so that later reads return this same instance; the
            // field is null only until the first read.
            return this.projectPageLoader ?: run {
                val loader = getApplication<Application>().let {
                    // The filters cover the two sync manager reset actions, plus create, update
                    // and delete broadcasts for the CHALLENGES repository type with the "*"
                    // pattern.
                    val type = Repository.Type.CHALLENGES
                    ChallengesPageLoader(
                        it, arrayOf(
                            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                            Repository.Broadcast.createCreateIntentFilterFor(type, "*"),
                            Repository.Broadcast.createUpdateIntentFilterFor(type, "*"),
                            Repository.Broadcast.createDeleteIntentFilterFor(type, "*")
                        )
                    )
                }
                this.projectPageLoader = loader
                loader.register()
                loader
            }
        }

    val challenges: LiveData<List<OoiDetailed?>?>
        get() {
            return challengesLoader ?: run {
                val loader = getApplication<Application>().let {
                    val type = Repository.Type.CHALLENGES
                    object :
                        BroadcastLiveData<List<OoiDetailed?>?>(
                            it, arrayOf(
                                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                                Repository.Broadcast.createCreateIntentFilterFor(type, "*"),
                                Repository.Broadcast.createUpdateIntentFilterFor(type, "*"),
                                Repository.Broadcast.createDeleteIntentFilterFor(type, "*")
                            )
                        ) {
                        /**
                         * Loads with a query builder given no criteria and with no caching options
                         * passed.
                         */
                        override fun refreshData() {
                            RepositoryManager.instance(this@ChallengesViewModel2.getApplication<Application>()).challenges.loadChallenges(
                                ChallengesRepositoryQuery.builder().build()
                            ).async {
                                postChallenges(this, it)
                            }
                        }

                        /**
                         * Uses the same query as refreshData but with the UPDATE caching policy;
                         * the view model's forceRefresh leads here.
                         */
                        override fun refresh() {
                            RepositoryManager.instance(this@ChallengesViewModel2.getApplication<Application>()).challenges.loadChallenges(
                                ChallengesRepositoryQuery.builder().build(),
                                CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build()
                            ).async {
                                postChallengesUpdated(this, it)
                            }
                        }

                        /**
                         * postChallenges and postChallengesUpdated set the value the same way, so
                         * both load paths publish identically, including a null list.
                         */
                        private fun postChallenges(
                            loader: BroadcastLiveData<List<OoiDetailed?>?>,
                            challenges: List<OoiDetailed?>?
                        ) {
                            loader.setValue(challenges)
                        }

                        private fun postChallengesUpdated(
                            loader: BroadcastLiveData<List<OoiDetailed?>?>,
                            challenges: List<OoiDetailed?>?
                        ) {
                            loader.setValue(challenges)
                        }
                    }
                }
                this.challengesLoader = loader
                loader.register()
                loader
            }
        }

    /**
     * Calls each loader's refresh, which is the UPDATE-policy path; the safe-call skips loaders
     * that have not been created yet.
     */
    fun forceRefresh() {
        challengesLoader?.refresh()
        projectPageLoader?.refresh()
    }

    /**
     * Calls refreshData, which is the default-caching path, even though its name matches the
     * loaders' refresh.
     */
    fun refresh() {
        challengesLoader?.refreshData()
        projectPageLoader?.refreshData()
    }

    private var projectPageLoader: BroadcastLiveData<ProjectPage?>? = null

    private var challengesLoader: BroadcastLiveData<List<OoiDetailed?>?>? = null

    /**
     * Loads the CHALLENGES_PAGE project page through oax; refresh differs from refreshData only in
     * passing the UPDATE caching policy.
     */
    class ChallengesPageLoader(
        application: Application,
        filters: Array<IntentFilter>
    ) : BroadcastLiveData<ProjectPage?>(application, filters) {

        override fun refreshData() {
            oax.project().loadPage(
                ProjectPage.Type.CHALLENGES_PAGE
            ).async {
                postPage(this, it)
            }
        }

        override fun refresh() {
            oax.project().loadPage(
                ProjectPage.Type.CHALLENGES_PAGE,
                CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build()
            ).async {
                postPageUpdated(this, it)
            }
        }

        companion object {

            /**
             * postPage and postPageUpdated are identical, so a null page from either load path
             * clears the value.
             */
            private fun postPage(
                loader: ChallengesPageLoader,
                page: ProjectPage?
            ) {
                loader.value = page
            }

            private fun postPageUpdated(
                loader: ChallengesPageLoader,
                page: ProjectPage?
            ) {
                loader.value = page
            }
        }
    }
}
