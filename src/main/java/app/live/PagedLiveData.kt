package app.live

import android.app.Application
import android.content.Intent
import android.content.IntentFilter
import app.models.PagedResult
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.Identifiable
import com.zendelix.sdk.paging.Pager

/**
 * A list loaded page by page through a [Pager]. Items can be removed or restored in place; the
 * list before the first such change is kept for undo until the change is committed as a
 * [PagerAction]. When [isCached] is set, registering again keeps an already loaded list.
 */
abstract class PagedLiveData<T : Identifiable>(
    application: Application,
    val pageSize: Int,
    val needsLogin: Boolean,
    val isCached: Boolean,
    intentFilters: Array<IntentFilter>?,
) : RevertableLiveData<PagedResult<T>>(application, intentFilters) {

    enum class PendingChange(val action: PagerAction) { DELETE(PagerAction.DELETE), RESTORE(PagerAction.RESTORE) }

    private var pager: Pager<T>? = null
    private var generation = 0
    var isLoading = false
        private set

    val savedValue: PagedResult<T>? get() = savedValueForUndo

    /** Creates the pager of the first page; subclasses override this or [loadPager]. */
    open fun load(oa: OAX, pageSize: Int, forceRefresh: Boolean, listener: (Pager<T>) -> Unit) =
        loadPager(oa, pageSize, forceRefresh, listener)

    open fun loadPager(oa: OAX, pageSize: Int, forceRefresh: Boolean, pagerListener: (pager: Pager<T>) -> Unit): Unit =
        throw IllegalStateException("${javaClass.simpleName} loads no pages")

    /** Writes a committed change back to where the items come from. */
    open fun performAction(action: PagerAction) = onAction(action)

    open fun onAction(action: PagerAction) {}

    open fun canPerformAction(): Boolean = hasSavedValue && value != null

    open fun onIntent(intent: Intent) = refresh()

    override fun onIntentReceived(intent: Intent) = onIntent(intent)

    private var keepCached = false

    override fun register() {
        keepCached = isCached && value != null
        super.register()
    }

    override fun refresh() {
        if (keepCached) keepCached = false else loadFirstPage(false)
    }

    override fun refreshData() = loadFirstPage(false)

    fun forceRefresh() = loadFirstPage(true)

    private fun loadFirstPage(forceRefresh: Boolean) {
        generation++
        isLoading = true
        load(oax, pageSize, forceRefresh) { pager ->
            this.pager = pager
            loadNext(pager, emptyList())
        }
    }

    /** Starts loading the next page; false when there is none or a page is loading. */
    fun loadNextPage(): Boolean {
        val pager = pager ?: return false
        if (isLoading || !pager.hasNext()) return false
        loadNext(pager, value?.allElements ?: emptyList())
        return true
    }

    private fun loadNext(pager: Pager<T>, previous: List<T>) {
        val request = pager.next()
        if (request == null) {
            isLoading = false
            value = PagedResult(pager, previous, emptyList())
            return
        }
        isLoading = true
        val started = generation
        request.async { page ->
            if (started != generation) return@async
            isLoading = false
            val items = page.orEmpty().filterNotNull()
            value = PagedResult(pager, previous + items, items)
        }
    }

    /** Shows [items] instead of the loaded ones; the list before the first change is kept for undo. */
    fun setItems(items: List<T>) {
        val current = value ?: return
        saveAndSet(PagedResult(current.pager, items, current.currentPage))
    }

    fun commitPendingChange(change: PendingChange) {
        if (canPerformAction()) performAction(change.action) else discardSaved()
    }

    fun undoPendingChange() = restore()
}
