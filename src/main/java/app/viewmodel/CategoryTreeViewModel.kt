/*
 * Keeps one category-tree live data per view model: the first loadCategoryTree call creates and
 * registers it, refresh reloads it and onCleared unregisters it.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.live.CategoryFilterType
import com.zendelix.sdk.objects.category.CategoryTree

class CategoryTreeViewModel(application: Application) : AndroidViewModel(application) {

    private var treeSource: CategoryFilterType? = null

    override fun onCleared() {
        super.onCleared()

        treeSource?.unregister()
    }

    fun loadCategoryTree(
        dataSource: CategoryFilterType.CategoryTypesCompanion,
        mapping: Boolean,
        pruned: Boolean
    ): LiveData<CategoryTree?> {
        // Once a source exists, a later call gets it back unchanged and its arguments are ignored,
        // so a different data source or flag needs a new view model.
        val source = treeSource
        if (source != null) {
            return source
        }

        val live = CategoryFilterType(getApplication(), dataSource, mapping, pruned)
        live.register()
        treeSource = live
        return live
    }

    fun refresh() {
        treeSource?.refreshData()
    }
}
