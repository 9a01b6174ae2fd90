package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.extensions.isPageId
import app.live.BroadcastLiveData
import app.live.CompositeLiveData
import app.live.UserProfileLoader
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet
import com.zendelix.sdk.objects.ooi.verbose.User

class KnowledgePageViewModel(application: Application) : AndroidViewModel(application) {

    private class KnowledgePageSource(
        application: Application,
        val pageName: String
    ) : BroadcastLiveData<KnowledgePageSnippet>(application, null) {

        override fun refreshData() {
            fetchPage()
        }

        override fun refresh() {
            fetchPage(
                CachingOptions.builder()
                    .policy(CachingOptions.Policy.UPDATE)
                    .build()
            )
        }

        /**
         * Page ids are loaded through the contents api; any other name is looked up through
         * platform data.
         */
        private fun fetchPage(cachingOptions: CachingOptions? = null) {
            if (pageName.isPageId()) {
                oax()
                    .contents()
                    .loadKnowledgePageSnippet(pageName, cachingOptions)
                    .async { applyContentsSnippet(it) }
            } else {
                oax()
                    .platformData()
                    .lookupKnowledgePageSnippet(pageName, cachingOptions)
                    .async { applyPlatformSnippet(it) }
            }
        }

        private fun applyContentsSnippet(ooiDetailed: KnowledgePageSnippet?) {
            value = ooiDetailed
        }

        private fun applyPlatformSnippet(ooiDetailed: KnowledgePageSnippet?) {
            value = ooiDetailed
        }
    }

    private val userData = UserProfileLoader.getInstance(getApplication())
    /**
     * Set once the user has been delivered; it is never reset, so it carries over to later pages.
     */
    private var userReady = false

    private var pageSource: KnowledgePageSource? = null
    private var pageAndUser: CompositeLiveData<Pair<KnowledgePageSnippet?, User?>>? = null

    override fun onCleared() {
        super.onCleared()
        pageSource?.unregister()
        pageAndUser?.unregister()
    }

    /**
     * Loads a knowledgepage into a LiveData containing the page and the current user.
     *
     * A page id is loaded from the contents api,
     * any other name is looked up through [PlatformData].
     */
    fun loadPageWithUser(pageName: String): LiveData<Pair<KnowledgePageSnippet?, User?>> {
        // The cached pair is reused only when it was built for the same page name.
        val selectedPageAndUser = pageAndUser
        val selectedPageSource = pageSource

        if (selectedPageAndUser != null && selectedPageSource != null
            && selectedPageSource.pageName == pageName
        ) {
            return selectedPageAndUser
        }

        // start from scratch for a new page
        selectedPageAndUser?.unregister()

        // The old page source is not unregistered here; onCleared unregisters only the current
        // one.
        val source = KnowledgePageSource(getApplication(), pageName)
        pageSource = source

        // Wait for both items, the ooi and the user
        val pageAndUser =
            CompositeLiveData<Pair<KnowledgePageSnippet?, User?>>(getApplication()).apply {
                // The page is emitted only after the user has arrived, so the pair never holds a
                // user that has not been loaded yet.
                addSource(source) { loadedItem ->
                    if (userReady) {
                        value = Pair(loadedItem, userData.value)
                    }
                }
                // The user is emitted only once a page is loaded; together with the check above,
                // the first pair needs both values.
                addSource(userData) { loadedUser ->
                    userReady = true
                    if (pageSource?.value != null) {
                        value = Pair(pageSource?.value, loadedUser)
                    }
                }
            }
        pageAndUser.register()
        this.pageAndUser = pageAndUser

        return pageAndUser
    }

    /**
     * Loads the current page again.
     */
    fun refreshPage() {
        // This calls refreshData, which uses the default caching, not the cache-bypassing refresh.
        pageSource?.refreshData()
    }

    /** Whether a login was started from a page, and whether the user is sent on after it. */
    enum class LoginRequestState { NONE, REQUESTED, REQUESTED_WITH_REDIRECT }

    var requestState = LoginRequestState.NONE

    /** The current user, null while logged out. */
    val user: LiveData<User?> get() = userData
}
