/*
 * Picks a loader for the category tree based on dataSource and hands the result to publish. A null
 * source, or one whose ooiType() is null, publishes null without loading anything. Favored sports
 * arrive as a flat category list and are wrapped under one synthetic root.
 */
package app.live

import android.app.Application
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import kotlinx.coroutines.CoroutineScope
import app.live.CategoryFilterType.CategoryTypesCompanion

/**
 * Loads and refreshes the category tree for the given [dataSource].
 */
class CategoryTreeLiveData(
    application: Application,
    coroutineScope: CoroutineScope,
    val dataSource: CategoryTypesCompanion?,
    private val treeMapping: Boolean = false,
    private val pruned: Boolean = true
) : BroadcastStateFlow<CategoryTree?>(
    application,
    coroutineScope) {

    override fun refresh() {
        when (val s = dataSource) {
            null -> publish(null)
            // Each child tree copies only the id, title, icon and ooiType of its category. The
            // root gets an empty id and title and type TOUR. A null list publishes null, not an
            // empty tree.
            CategoryTypesCompanion.FAVORED_SPORTS -> {
                oax.platformData().loadFavoredSports()
                    .async { categories: List<Category>? ->
                        publish(categories?.let {
                            CategoryTree.builder().id("").ooiType(OoiType.TOUR)
                                .title("").categories(it.map { c -> CategoryTree.builder().id(c.id).title(c.title).icon(c.icon).ooiType(c.ooiType).build() }).build()
                        })
                    }
            }
            CategoryTypesCompanion.ROUTING_TOUR_TREE -> {
                oax.routing().loadTree(OoiType.TOUR)
                    .async { tree -> publish(tree) }
            }
            CategoryTypesCompanion.ROUTING_TRACK_TREE -> {
                oax.routing().loadTree(OoiType.TRACK)
                    .async { tree -> publish(tree) }
            }
            else -> {
                // The return leaves refresh entirely, so no load starts after null is published.
                val ooiType = s.ooiType() ?: run {
                    publish(null)
                    return
                }

                // treeMapping switches between loadTreeMapping and loadTree. pruned is passed
                // unchanged to either one.
                if (treeMapping) {
                    oax.category().loadTreeMapping(ooiType, pruned)
                        .async { tree -> publish(tree) }
                } else {
                    oax.category().loadTree(ooiType, pruned)
                        .async { tree -> publish(tree) }
                }
            }
        }
    }

}
