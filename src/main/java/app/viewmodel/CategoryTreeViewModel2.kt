package app.viewmodel

import android.app.Application
import androidx.core.util.Pair
import androidx.core.util.component1
import androidx.core.util.component2
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.live.CategoryFilterType
import app.live.CompositeLiveData
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.utils.extensions.findCategory

/**
 * The tree list is built once per view model; later loadCategories calls return the first LiveData
 * whatever definitions they pass.
 */
class CategoryTreeViewModel2(application: Application) : AndroidViewModel(application) {

    private var categoryTrees: CompositeLiveData<List<CategoryTree>>? = null
    private val resultTrees: MutableList<CategoryTree> = ArrayList()

    private val loaders: MutableList<CategoryFilterType> = ArrayList()

    override fun onCleared() {
        categoryTrees?.unregister()

        super.onCleared()
    }

    /**
     * Loads any previously unloaded trees.
     */
    fun loadMissing() {
        loaders.forEach {
            if (it.value == null) {
                // Retries only loaders that have no tree yet, such as after a failed load.
                it.refreshData()
            }
        }
    }

    /**
     * Loads the trees for the given category id - type pairs.
     *
     * @param categoryDefinitions the category - type definitions
     */
    fun loadCategories(categoryDefinitions: List<Pair<OoiType, String>>): LiveData<List<CategoryTree>> {
        if (categoryTrees != null) {
            return categoryTrees!!
        }

        resultTrees.clear()

        loaders.clear()

        // Groups ids by type, keeping first-seen order, so there is one filter loader per type.
        // For example, (A,x),(B,y),(A,z) gives A→[x,z], B→[y].
        val typedCategoryIds: MutableMap<OoiType?, MutableList<String?>> = LinkedHashMap()
        for ((ooiType, id) in categoryDefinitions) {
            val currentCategoryIds = typedCategoryIds.getOrPut(ooiType) {
                ArrayList()
            }

            currentCategoryIds.add(id)
        }

        // Note: Set up all filters of this category tree, then start loading the data.
        val output = CompositeLiveData<List<CategoryTree>>(getApplication())
        var loadCount = 0
        typedCategoryIds.entries.forEach {
            // Entries with a null type are skipped yet still counted in typedCategoryIds.size, so
            // in that case the completion check below is never met.
            val type = it.key ?: return@forEach

            val loader = CategoryFilterType(getApplication(), CategoryFilterType.from(type))
            loaders.add(loader)

            output.addSource(loader) { categoryTree ->
                if (categoryTree == null) {
                    // Any failed type load clears the whole output instead of posting a partial
                    // list.
                    output.value = null
                } else {
                    // get all categories with children (if present)
                    for (categoryId in it.value) {
                        if (categoryId == null) {
                            continue
                        }

                        val subTree = categoryTree.findCategory(categoryId) ?: continue

                        // find the position of the category in the provided list for 'type' -> 'category'
                        val index = categoryDefinitions.indexOfFirst { (first, second) -> first == it.key && second == categoryId }

                        // insert category at the position according to the original list
                        val insertAt = Math.max(0, Math.min(resultTrees.size, index))
                        resultTrees.add(insertAt, subTree)
                    }

                    // check if all category trees are loaded
                    if (++loadCount == typedCategoryIds.size) {
                        categoryTrees?.setValue(resultTrees.toList())
                    }
                }
            }
        }

        categoryTrees = output
        output.register()

        return output
    }
}
