/*
 * refreshData chooses the request from categoryTypes. A null source gives an empty tree or null.
 * FAVORED_SPORTS builds a one-level tree from the favored sports, and the two routing entries load
 * the routing tree of tours or tracks. Every other entry loads the tree, or with treeMapping the
 * tree mapping, of its OoiType using the pruned flag. Each request sets the value when its result
 * arrives.
 */
package app.live

import android.app.Application
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.snippet.OoiType

/**
 * Loads and refreshes the category tree of [categoryTypes]. With [includeNoTree], a source
 * without a tree gives an empty tree instead of null.
 */
class CategoryFilterType @JvmOverloads constructor(
    application: Application,
    val categoryTypes: CategoryTypesCompanion?,
    private val treeMapping: Boolean = false,
    private val pruned: Boolean = true,
    private val includeNoTree: Boolean = false,
) : BroadcastLiveData<CategoryTree?>(application) {

    /** The category trees that can be loaded. */
    enum class CategoryTypesCompanion(private val type: OoiType?) {
        TOUR_TREE(OoiType.TOUR),
        TRACK_TREE(OoiType.TRACK),
        POI_TREE(OoiType.POI),
        CONDITION_TREE(OoiType.CONDITION),
        GASTRONOMY_TREE(OoiType.GASTRONOMY),
        FACILITY_TREE(OoiType.FACILITY),
        /**
         * These three typeless entries are matched by name in refreshData and are skipped by from.
         */
        ROUTING_TOUR_TREE(null),
        ROUTING_TRACK_TREE(null),
        FAVORED_SPORTS(null);

        fun ooiType(): OoiType? = type
    }

    override fun refreshData() {
        val source = categoryTypes
        when (source) {
            // The empty tree has an empty id and title and no categories.
            null -> value = if (includeNoTree) CategoryTree.builder().id("").title("").categories(emptyList()).build() else null
            // Each favored sport becomes a child with its id, title, icon and type under a root of
            // type TOUR. A null list gives null.
            CategoryTypesCompanion.FAVORED_SPORTS -> oax.platformData().loadFavoredSports().async { categories: List<Category>? ->
                value = categories?.let { CategoryTree.builder().id("").ooiType(OoiType.TOUR).title("").categories(it.map { c -> CategoryTree.builder().id(c.id).title(c.title).icon(c.icon).ooiType(c.ooiType).build() }).build() }
            }
            CategoryTypesCompanion.ROUTING_TOUR_TREE -> oax.routing().loadTree(OoiType.TOUR).async { value = it }
            CategoryTypesCompanion.ROUTING_TRACK_TREE -> oax.routing().loadTree(OoiType.TRACK).async { value = it }
            else -> {
                // Every entry that reaches this branch has a type, since the typeless ones are
                // matched above.
                val type = source.ooiType() ?: return
                val request = if (treeMapping) oax.category().loadTreeMapping(type, pruned) else oax.category().loadTree(type, pruned)
                request.async { value = it }
            }
        }
    }

    /**
     * A null ooiType gives null because typeless entries are skipped; for example, OoiType.TRACK
     * gives TRACK_TREE.
     */
    companion object {
        /** The tree of [ooiType], or null when that type has none. */
        @JvmStatic
        fun from(ooiType: OoiType?): CategoryTypesCompanion? =
            CategoryTypesCompanion.values().firstOrNull { it.ooiType() != null && it.ooiType() == ooiType }
    }
}
