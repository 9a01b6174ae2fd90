/*
 * Converts SDK menu objects into MenuEntry values, each a title, an ActionModel and a JSON
 * configuration, by double dispatch. toEntry hands a fresh MenuVisitor to menu.apply, and the
 * handle overload for the concrete menu kind sets the visitor's entry. Group menus call toEntry
 * again for each child, so nested menus become nested "items" arrays. App menus parse their params
 * query string, move recognised keys into dedicated fields, and pass the rest on as search
 * parameters. isSearchOrRoutePlanner runs the same conversion to classify a menu.
 */
package app.menu

import com.fasterxml.jackson.databind.JsonNode
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.project.ProjectBasketsQuery
import com.zendelix.sdk.objects.project.menu.AppMenu
import com.zendelix.sdk.objects.project.menu.CategoryMenu
import com.zendelix.sdk.objects.project.menu.ContentMenu
import com.zendelix.sdk.objects.project.menu.GroupMenu
import com.zendelix.sdk.objects.project.menu.LinkMenu
import com.zendelix.sdk.objects.project.menu.Menu
import com.zendelix.sdk.objects.project.menu.MenuAction
import com.zendelix.sdk.objects.search.SearchType
import com.zendelix.sdk.utils.UriBuilder

object MenuMapper {

    @JvmStatic
    fun toEntry(menu: Menu): MenuEntry? {
        val visitor = MenuVisitor()
        menu.apply(visitor)
        return visitor.entry
    }

    @JvmStatic
    fun isSearchOrRoutePlanner(menu: Menu): Boolean {
        // A menu that maps to no entry counts as neither a search nor a route planner.
        val entry = toEntry(menu) ?: return false
        return entry.type == ActionModel.SEARCH || entry.type == ActionModel.ROUTE_PLANNER
    }

    class MenuVisitor : MenuAction {
        /**
         * Written by the handle overload that apply dispatches to, so each conversion uses its own
         * visitor.
         */
        var entry: MenuEntry? = null
            private set

        override fun handle(menu: GroupMenu) {
            val configuration = ObjectMappers.getSharedMapper().createObjectNode()
            val items = configuration.putArray("items")
            // Children that map to null are skipped, so "items" can be shorter than menu.items.
            // Each item holds the child's title, its type string and its whole configuration,
            // which repeats for nested groups.
            menu.items.forEach { item ->
                toEntry(item)?.let {
                    items.addObject()
                        .put("name", it.title)
                        .put("type", it.type.type)
                        .replace("config", it.configuration)
                }
            }
            entry = MenuEntry(menu.title, ActionModel.SUBMENU, configuration)
        }

        override fun handle(menu: ContentMenu) {
            val configuration = ObjectMappers.getSharedMapper().createObjectNode()
            configuration.put("object_id", menu.reference.id)
            entry = MenuEntry(menu.title, ActionModel.OOI_DETAILS, configuration)
        }

        override fun handle(menu: CategoryMenu) {
            val configuration = ObjectMappers.getSharedMapper().createObjectNode()
            // The category becomes the only element of the "categories" array.
            configuration.putArray("categories").addObject()
                .put("ooi_type", menu.reference.type.mRawValue)
                .put("id", menu.reference.id)
            entry = MenuEntry(menu.title, ActionModel.CATEGORY_TREE, configuration)
        }

        override fun handle(menu: LinkMenu) {
            val configuration = ObjectMappers.getSharedMapper().createObjectNode()
            configuration.put("url", menu.menuUrl)
            entry = MenuEntry(menu.title, ActionModel.WEB_PAGE, configuration)
        }

        override fun handle(menu: AppMenu) {
            val configuration = ObjectMappers.getSharedMapper().createObjectNode()
            // The query is a mutable copy so that each branch can remove the keys it uses;
            // whatever is left is forwarded as search parameters. Without params the map starts
            // empty.
            val query = menu.params?.let { UriBuilder.parseQuery(it).toMutableMap() } ?: mutableMapOf()
            entry = when (menu.appType) {
                null -> null
                AppMenu.Type.TOUR,
                AppMenu.Type.CONDITION,
                AppMenu.Type.STORY,
                AppMenu.Type.HUT,
                AppMenu.Type.SKIRESORT,
                AppMenu.Type.OFFER,
                AppMenu.Type.POI,
                AppMenu.Type.LODGING,
                AppMenu.Type.GASTRONOMY,
                AppMenu.Type.WEBCAM,
                AppMenu.Type.LITERATURE,
                AppMenu.Type.EVENT,
                AppMenu.Type.MAP -> {
                    // SearchType.from may return null, and in that case no "type" parameter is
                    // added below.
                    val type = SearchType.from(menu.appType.mRawValue)

                    val views = query.remove("views")
                    if (views != null && !views.isBlank()) {
                        val viewsItems = configuration.putArray("views")
                        // The value is split on commas with no trimming, so "list,map" gives
                        // ["list","map"] but "list, map" keeps the leading space on " map".
                        views.split(",").forEach {
                            viewsItems.add(it)
                        }
                    }
                    val visibleBounds = query.remove("search_in_visible_bounds")
                    if (visibleBounds != null && !visibleBounds.isBlank()) {
                        // String.toBoolean gives true only for "true" in any letter case, so any
                        // other non-blank value is stored as false.
                        configuration.put("search_in_visible_bounds", visibleBounds.toBoolean())
                    }

                    // Remaining query parameters are passed on as search parameters
                    val parameters = configuration.arrayNode()
                    // Example: params "views=map&season=winter" on a TOUR menu. The views key has
                    // already been removed, so only {"name":"season","value":"winter"} is added
                    // here, followed by the type parameter.
                    query.forEach { entry ->
                        parameters.addObject()
                            .put("name", entry.key)
                            .put("value", entry.value)
                    }

                    type?.let {
                        parameters.addObject()
                            .put("name", "type")
                            .put("value", it.rawValue)
                            .put("type", "multiValue")
                    }

                    // The "parameters" key is written only when at least one parameter exists.
                    if (parameters.isEmpty.not()) {
                        configuration.replace("parameters", parameters)
                    }

                    MenuEntry(menu.title, ActionModel.SEARCH, configuration)
                }
                AppMenu.Type.BASKET -> {
                    // Only the selection key is read; other query keys are ignored in this branch.
                    // If from returns null, the configuration gets no "selection" field.
                    val selection = ProjectBasketsQuery.Selection.from(query.remove("selection"))
                    if (selection != null) {
                        configuration.put("selection", selection.rawValue)
                    }
                    MenuEntry(menu.title, ActionModel.PROJECT_BASKETS, configuration)
                }
                // This branch and the others below, apart from AVALANCHE_REPORT, ignore the query
                // and keep an empty configuration object.
                AppMenu.Type.TOURPLANNER -> {
                    MenuEntry(menu.title, ActionModel.ROUTE_PLANNER, configuration)
                }
                AppMenu.Type.TRACKRECORDER -> {
                    MenuEntry(menu.title, ActionModel.TRACK_RECORDER, configuration)
                }
                AppMenu.Type.AVALANCHE_REPORT -> {
                    // Same comma splitting as in the search branch, but views is the only key read
                    // here.
                    val views = query.remove("views")
                    if (views != null && !views.isBlank()) {
                        val viewsItems = configuration.putArray("views")
                        views.split(",").forEach {
                            viewsItems.add(it)
                        }
                    }
                    MenuEntry(menu.title, ActionModel.AVALANCHE_REPORTS, configuration)
                }
                AppMenu.Type.GUIDE -> {
                    MenuEntry(menu.title, ActionModel.DISCOVER_PAGE, configuration)
                }
                AppMenu.Type.CHALLENGES -> {
                    MenuEntry(menu.title, ActionModel.CHALLENGES_PAGE, configuration)
                }
                AppMenu.Type.SOCIAL_GROUP -> {
                    MenuEntry(menu.title, ActionModel.SOCIAL_GROUPS_PAGE, configuration)
                }
                AppMenu.Type.JOINT_TRIP -> {
                    MenuEntry(menu.title, ActionModel.TEAM_ACTIVITIES_PAGE, configuration)
                }
            }
        }
    }

    /**
     * Result of one conversion; type.type is the string written into a parent group's items.
     */
    class MenuEntry(val title: String, val type: ActionModel, val configuration: JsonNode)
}
