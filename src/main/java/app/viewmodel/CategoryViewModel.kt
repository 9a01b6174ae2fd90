/*
 * Keeps two cached live sources for one screen, tag groups and resolvable views, and ties each one
 * to the category it was built for. Each load method returns its cached source while the category
 * matches. Otherwise it unregisters the old source, then builds and registers a new one for the
 * new category. The refreshData of each source asks the platform data API for the category and
 * sets the list as its value when the async call returns. Both sources are unregistered when the
 * view model is cleared.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.live.BroadcastLiveData
import com.zendelix.sdk.objects.ooi.TagGroup
import com.zendelix.sdk.objects.platformdata.ResolvableView

class CategoryViewModel(application: Application) : AndroidViewModel(application) {
    private var currentCategory: String? = null

    /**
     * Null until the first loadTagGroups call, and only ever replaced together with
     * currentCategory.
     */
    private var tagGroups: BroadcastLiveData<List<TagGroup>>? = null

    /**
     * Reuses the cached source only while the category is unchanged; a new category builds and
     * registers a new source, and the old one is unregistered before being dropped.
     */
    fun loadTagGroups(category: String): LiveData<List<TagGroup>> {
        return tagGroups?.takeIf { currentCategory == category } ?: run {
            tagGroups?.unregister()
            currentCategory = category
            TagGroupsData(category, getApplication()).also {
                it.register()
                tagGroups = it
            }
        }
    }

    fun loadResolvableViews(category: String): LiveData<List<ResolvableView>> {
        // Keeps its own category, so loading tag groups for another category
        // does not affect the source cached here.
        return resolvableViews?.takeIf { resolvableViewsCategory == category } ?: run {
            resolvableViews?.unregister()
            resolvableViewsCategory = category
            ResolvableViewsData(category, getApplication()).also {
                it.register()
                resolvableViews = it
            }
        }
    }

    /**
     * Same pattern as TagGroupsData, but it loads resolvable views for its category instead of
     * tags.
     */
    private class ResolvableViewsData(
        private val category: String,
        application: Application,
    ) : BroadcastLiveData<List<ResolvableView>>(application) {

        override fun refreshData() {
            oax.platformData().loadResolvableViews(category).async { resolvableViews: List<ResolvableView> ->
                value = resolvableViews
            }
        }
    }

    /**
     * The source returned by loadResolvableViews. It is null until the first call and is only
     * reused while resolvableViewsCategory still matches.
     */
    private var resolvableViews: BroadcastLiveData<List<ResolvableView>>? = null

    private var resolvableViewsCategory: String? = null

    private class TagGroupsData(
        private val category: String,
        application: Application,
    ) : BroadcastLiveData<List<TagGroup>>(application) {

        override fun refreshData() {
            oax.platformData().loadTags(category).async { groups: List<TagGroup> ->
                value = groups
            }
        }
    }

    /**
     * Unregisters whichever sources exist; a null field means that load method was never called.
     */
    override fun onCleared() {
        super.onCleared()

        tagGroups?.unregister()
        resolvableViews?.unregister()
    }
}
