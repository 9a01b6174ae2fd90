/*
 * Presents a paged list of object snippets taken from a DataSource2 and writes the user's list
 * edits back to where the list came from. load hands page fetching to the data source.
 * performAction compares the current value with savedValue, the base class's earlier snapshot, and
 * acts on the source type: it rewrites a basket, deletes or restores repository items, unfollows
 * by id, or deletes local offline map regions. The completion listeners in the companion hold the
 * live data only weakly, reset it when a result arrives and request a repository sync.
 */
package app.live

import android.app.Application
import android.content.Intent
import android.os.Handler
import android.os.Looper

import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.paging.Pager
import com.zendelix.sdk.utils.CollectionUtils

import app.models.PagedResult
import app.occupancy.BasketSource
import app.occupancy.DataSource2
import app.occupancy.DataSource2.DataSourceType
import app.occupancy.RepositoryQuerySource
import app.list.BasketCleaner
import com.zendelix.showcase.offline.OfflineUtils

import java.lang.ref.WeakReference

/**
 * The loaded and cached flags and the broadcast filters are read from the data source once, at
 * construction. dataSource is kept because every later branch switches on its type.
 */
class OoiSnippetLiveData(
    application: Application,
    pageSize: Int,
    private val dataSource: DataSource2
) : PagedLiveData<OoiSnippet>(
    application,
    pageSize,
    dataSource.isLoaded,
    dataSource.isCached,
    dataSource.intentFilters
) {

    override fun load(
        oa: OAX,
        pageSize: Int,
        forceRefresh: Boolean,
        listener: (Pager<OoiSnippet>) -> Unit
    ) {
        // Caching options (UPDATE policy) are passed only on a forced refresh. Otherwise null is
        // handed on and the data source decides how to load.
        dataSource.loadSnippetPage(
            oa, pageSize,
            if (forceRefresh) CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build() else null,
            listener
        )
    }

    override fun performAction(action: PagerAction) {
        // The gate is repeated here, so a call made without a saved snapshot, without a value, or
        // with an unsupported source type is dropped.
        if (!canPerformAction()) return

        val data = value ?: return

        when (dataSource.type) {
            DataSourceType.REPOSITORY_QUERY -> {
                // These casts assume the type field matches the concrete source class. A mismatch
                // throws ClassCastException.
                val query = (dataSource as RepositoryQuerySource).query
                applyToRepository(data, action, query?.type)
            }
            // For a basket source, the ids of all current elements are written with the SET op, so
            // the basket follows the list as it now stands.
            DataSourceType.BASKET -> {
                RepositoryManager.instance(application)
                    .baskets.updateItems(
                        (dataSource as BasketSource).basketId,
                        BasketsRepository.Utils.BasketOp.SET,
                        *CollectionUtils.asIdList(data.allElements).toTypedArray()
                    )
                    .async(basketListener(this, Repository.Type.BASKETS))
            }
            // Offline map ids that are in the saved snapshot but missing from the current list are
            // deleted as local regions. The action value is not read in this branch.
            DataSourceType.OFFLINE_MAPS -> {
                val savedValue = savedValue

                // An item counts only if it is an OtherSnippet whose data is an offline map with a
                // local id. A null snapshot yields null, which is passed on to subtraction.
                val savedIds = savedValue?.allElements?.let { elements ->
                    val ids = ArrayList<String>()
                    elements.forEach { e ->
                        val offlineMapId = e
                            ?.let { it as? OtherSnippet }
                            ?.takeIf { it.data.type == OtherSnippetData.Type.OFFLINE_MAP }
                            ?.let { it.data as? OfflineMapSnippetData }
                            ?.getLocalOfflineMapId()
                        if (offlineMapId != null) {
                            ids.add(offlineMapId)
                        }
                    }
                    ids
                }

                val currentIds = ArrayList<String>()
                data.allElements.forEach { e ->
                    val offlineMapId = e
                        ?.let { it as? OtherSnippet }
                        ?.takeIf { it.data.type == OtherSnippetData.Type.OFFLINE_MAP }
                        ?.let { it.data as? OfflineMapSnippetData }
                        ?.getLocalOfflineMapId()
                    if (offlineMapId != null) {
                        currentIds.add(offlineMapId)
                    }
                }

                // Example: saved ids [a, b, c] and current ids [a, c] give deletedIds [b], so only
                // region b is deleted.
                val deletedIds = CollectionUtils.subtraction(savedIds, currentIds)
                if (!deletedIds.isNullOrEmpty()) {
                    OfflineUtils.deleteRegionsById(application, deletedIds.toList())
                }
            }
            else -> {
            }
        }
    }

    /**
     * True only with a saved snapshot, a current value and a supported source. Supported sources
     * are repository queries with a known type other than PURCHASES, baskets and offline maps.
     * Every other source type, such as USER_RECENTLY_QUERY, cannot act.
     */
    override fun canPerformAction() = hasSavedValue && value != null && when (dataSource.type) {
        DataSourceType.REPOSITORY_QUERY -> {
            val query = (dataSource as? RepositoryQuerySource)?.query
            query?.type != null && query.type != Repository.Type.PURCHASES
        }
        DataSourceType.BASKET,
        DataSourceType.OFFLINE_MAPS -> true
        else -> false
    }

    /**
     * With no repository type, nothing happens. MY_MAP is written through the baskets repository
     * under the MY_MAP basket id, using the whole current list. Every other type is handled by
     * diffing ids.
     */
    fun applyToRepository(data: PagedResult<OoiSnippet>, action: PagerAction, repositoryType: Repository.Type?) {
        repositoryType?.let { type ->
            if (type == Repository.Type.MY_MAP) {
                RepositoryManager.instance(application)
                    .baskets.updateItems(
                        BasketsRepository.BasketId.MY_MAP.localId,
                        BasketsRepository.Utils.BasketOp.SET,
                        *CollectionUtils.asIdList(data.allElements).toTypedArray()
                    )
                    .async(basketListener(this, Repository.Type.BASKETS))
            } else {
                val savedValue = savedValue

                val list = savedValue?.allElements ?: emptyList()
                // Ids in the saved snapshot but absent from the current value, e.g. saved {1, 2,
                // 3} and current {1, 3} give {2}. Without a snapshot the set is empty and the
                // method returns early.
                val deleted = CollectionUtils.subtraction(
                    CollectionUtils.asIdSet(list),
                    CollectionUtils.asIdSet(data.allElements)
                )

                if (deleted.isEmpty()) {
                    return
                }

                when (type) {
                    // For BUDDY_BEACON the removed ids are passed to pelvaNix.unfollow whatever
                    // the action is, and the listener then resyncs the pelvaNix repository.
                    Repository.Type.BUDDY_BEACON -> {
                        RepositoryManager.instance(application).pelvaNix
                            .unfollow(deleted.toList())
                            .async(repositoryListener(
                                this,
                                RepositoryManager.instance(application).pelvaNix
                            ))
                    }
                    Repository.Type.OFFLINE,
                    Repository.Type.OFFLINE_MAPS -> {
                        // Nothing to do
                    }
                    else -> {
                        // A type that has no repository is ignored. Both DELETE and RESTORE act on
                        // the same set: the ids missing from the current value.
                        val repository = RepositoryManager.instance(application)
                            .getRepositoryByType(type)
                        if (repository != null) {
                            when (action) {
                                PagerAction.DELETE -> {
                                    // Recently viewed entries are cleared first, before the
                                    // asynchronous delete starts.
                                    BasketCleaner.removeFromRecentlyViewed(application, deleted)
                                    repository.deleteByIds(deleted)
                                        .async(repositoryListener(this, repository))
                                }
                                PagerAction.RESTORE -> {
                                    repository.restoreByIds(deleted)
                                        .async(repositoryListener(this, repository))
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onIntent(intent: Intent) {
        if (dataSource.type == DataSourceType.USER_RECENTLY_QUERY) {
            // Handle the broadcast after a short delay
            Handler(Looper.getMainLooper()).postDelayed({
                super.onIntent(intent)
            }, 500)
        } else {
            super.onIntent(intent)
        }
    }

    companion object {

        /**
         * The returned listener keeps the Application strongly but the live data only through a
         * WeakReference, so a pending update does not keep a discarded live data reachable.
         */
        private fun basketListener(liveData: PagedLiveData<*>, type: Repository.Type): (Basket?) -> Unit {
            val application = liveData.application
            val reference = WeakReference(liveData)

            return { r -> onBasketResult(reference, application, type, r) }
        }

        /**
         * A null basket does nothing. Otherwise the live data, if still reachable, is reset and a
         * sync is requested for the given type. When the returned basket is the MY_MAP basket,
         * MY_MAP is synced as well. The sync runs even after the live data has been collected.
         */
        private fun onBasketResult(liveData: WeakReference<PagedLiveData<*>>, application: Application, type: Repository.Type, result: Basket?) {
            result?.let {
                liveData.get()?.reset()

                if (it.id == BasketsRepository.BasketId.MY_MAP.localId) {
                    RepositoryManager.instance(application)
                        .requestSync(type, Repository.Type.MY_MAP)
                } else {
                    RepositoryManager.instance(application).requestSync(type)
                }
            }
        }

        private fun repositoryListener(
            liveData: PagedLiveData<*>,
            repository: Repository<*>
        ): (Any?) -> Unit {
            val application = liveData.application
            val reference = WeakReference(liveData)

            return { r -> onRepositoryResult(reference, application, repository, r) }
        }

        /**
         * Any non-null result counts as success, so even a Boolean false would trigger the reset
         * and the sync of that repository's type. A null result skips both.
         */
        fun onRepositoryResult(
            liveData: WeakReference<PagedLiveData<*>>,
            application: Application,
            repository: Repository<*>,
            bool: Any?
        ) {
            if (bool != null) {
                liveData.get()?.reset()
                RepositoryManager.instance(application).requestSync(repository.type)
            }
        }
    }
}
