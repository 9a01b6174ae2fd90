/*
 * MenuManager keeps Android menus registered under their menu resource ids and reads each item's
 * metadata from a string-array resource that shares the item's resource entry name. Element 0 of
 * that array is the item's type string and element 1 is an optional JSON configuration. Every
 * lookup follows the same chain: getArrayResourceId, then getStringArray, then parseType.
 * createFragmentForMenuItem passes a matched item through createFragmentForItem into
 * createFragment, which builds the fragment and its argument bundle. setItemVisibility and
 * updateItems change the registered items in place, and registerMenu must run before any lookup
 * can find a menu.
 */
package app.menu

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.annotation.MenuRes
import androidx.core.util.Pair
import androidx.core.view.iterator
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.gozo.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.avalanchereport.AvalancheReportQuery
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.api.project.ProjectBasketsQuery
import com.zendelix.sdk.modules.ProjectModuleX
import com.zendelix.sdk.objects.filter.Parameter
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.project.menu.Menu as ProjectMenu
import com.zendelix.showcase.Analytics2
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.framework.GenericItemsModule
import com.zendelix.showcase.framework.MapContainerFragment
import com.zendelix.showcase.map.MapBoxFragment
import app.fragments.CategoryTreeFragment
import app.fragments.ChallengesFragment
import app.fragments.DiscoverFragment
import app.fragments.MapListDestination
import app.fragments.MapSearchFragment
import app.fragments.MyPageFragment
import app.fragments.OoiDetailsFragment
import app.fragments.OoiPickerFragment
import app.fragments.PrivacySettingsFragment2
import fragments.RoutePlannerFragment
import app.fragments.SocialGroupsFragment
import app.fragments.TeamActivitiesFragment
import app.fragments.TrackRecorderFragment2
import app.fragments.WebViewFragment2
import app.gallery2.SnippetListFragment
import app.resources2.IconResolver
import settings.SettingsFragment
import app.shell.EmergencyCallFragment
import app.shell.ModuleContainerFragment
import app.support.PurchaseSettings
import java.io.IOException

class MenuManager(
    val context: Context,
) {

    /**
     * Live menus keyed by menu resource id. Registering the same id again replaces the earlier
     * menu. Lookups walk the values in insertion order, so when an item id appears in several
     * menus, the first registered menu wins.
     */
    private val menusById = mutableMapOf<Int, Menu>()
    /**
     * A second copy of each registered menu, inflated from the same resource. updateItems reads it
     * to restore an item's resource title and icon, because edits to the live menu do not reach
     * this copy.
     */
    private val configuredMenus = mutableMapOf<Int, Menu>()
    /**
     * These listeners are called only by setItemVisibility. addListener keeps duplicates out of
     * the list.
     */
    private val listeners = mutableListOf<MenuChangeListener>()

    /**
     * Read only by the non-tab SEARCH branch of createFragment. It stays null until setMapDelegate
     * is called.
     */
    private var mapDelegate: MapContainerFragment.MapController? = null

    /**
     * Only enabled and visible items are examined, and only top-level items are walked. An item
     * with no matching array is left unchanged. An item whose array holds an unknown type is
     * disabled and hidden. An item of a known type gets a default icon if its XML gave it none.
     */
    fun registerMenu(@MenuRes menuResId: Int, menu: Menu) {
        menu.iterator().forEach { item ->
            // Parse the meta data from the menu item
            item.takeIf { it.isEnabled && it.isVisible }
                ?.let { getArrayResourceId(it.itemId).takeIf { id -> id != 0 } }
                ?.let {
                    // The id is nonzero here, so an array resource with this name exists.
                    context.resources.getStringArray(it)
                }
                ?.let { stringArray ->
                    parseType(stringArray.getOrNull(0))
                        ?.let {
                            applyDefaultIcon(item, it)
                        }
                        // The item is unknown, disable/hide it from the view
                        ?: kotlin.run {
                            item.isEnabled = false
                            item.isVisible = false
                        }
                }
        }

        // The menu is stored after its items are adjusted, so later lookups see the hidden and
        // disabled state.
        menusById[menuResId] = menu

        // The copy keeps the titles and icons exactly as the menu resource defines them, without
        // the default icons added above.
        val configuredMenu = MenuBuilder(context)
        configuredMenu.inflateMenu(menuResId)
        configuredMenus[menuResId] = configuredMenu.menu
    }

    /**
     * Add a MenuChangeListener for this MenuManager.
     *
     * @param listener  The listener to add
     */
    fun addListener(listener: MenuChangeListener) {
        // Uses equals on the listener, so registering an equal listener twice has no effect.
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    /**
     * Return a fragment instance for the menu item with the given id.
     */
    fun createFragmentForMenuItem(@IdRes id: Int): MapContainerFragment? {
        // Searches every registered menu in registration order. A menu is skipped if it lacks the
        // id or if the item's type is unknown. An item with no array also falls through to the
        // next menu. Once a type parses, the result of createFragmentForItem is returned, even
        // when that result is null.
        for (menu in menusById.values) {
            val menuItem = menu.findItem(id)
                ?: continue

            val arrayResId = getArrayResourceId(menuItem.itemId)
            if (arrayResId != 0) {
                val stringArray = context.resources.getStringArray(arrayResId)
                val type = parseType(stringArray.getOrNull(0)) ?: continue
                // A missing, blank or invalid element 1 gives a null configuration.
                return createFragmentForItem(menuItem, type, parseConfig(stringArray.getOrNull(1)))
            }
        }

        return null
    }

    /**
     * Returns the first match in registration order. Menu.findItem also searches submenus.
     */
    fun findMenuItem(@IdRes id: Int): MenuItem? {
        for (menu in menusById.values) {
            val menuItem = menu.findItem(id)
            if (menuItem != null) {
                return menuItem
            }
        }

        return null
    }

    /**
     * Unlike registerMenu, this does not check whether the item is enabled or visible. An item
     * hidden earlier therefore still reports its type.
     */
    fun getItemType(@IdRes id: Int): ActionModel? {
        return findMenuItem(id)?.let { getArrayResourceId(it.itemId).takeIf { id -> id != 0 } }
            ?.let {
                context.resources.getStringArray(it)
            }?.let {
                parseType(it.getOrNull(0))
            }
    }

    /**
     * Maps an item from any registered menu to the bottom-bar item of the same type. For example,
     * a main-menu item of type SEARCH resolves to the bottom-bar SEARCH item. The result is null
     * if the id or its type is unknown.
     */
    fun getBottomBarMenuItem(menuItemId: Int): MenuItem? {
        return findBottomBarItem(getItemType(menuItemId))
    }

    /**
     * Returns null unless isSupportedMenu accepts the menu and its menuType is APP. Otherwise the
     * menu is mapped to an entry and its type is looked up in the bottom bar.
     */
    fun getMenuItemForProjectMenu(menu: ProjectMenu): MenuItem? {
        if (!isSupportedMenu(menu)) {
            return null
        }

        return menu.takeIf { it.menuType == ProjectMenu.MenuType.APP }
            ?.let(MenuMapper::toEntry)
            ?.type
            ?.let { findBottomBarItem(it) }
    }

    /**
     * Walks the top-level items of the bottom bar in order and re-reads each item's array through
     * getItemType. The first item whose type equals actionModel is returned. The result is null if
     * there is no type or no bottom bar is registered.
     */
    fun findBottomBarItem(actionModel: ActionModel?): MenuItem? {
        actionModel ?: return null
        val menu = menusById[R.menu.appbuilder__menu__bottom_bar] ?: return null
        for (item in menu) {
            if (getItemType(item.itemId) == actionModel) {
                return item
            }
        }
        return null
    }

    /**
     * Derives the array name from the item's entry name. An item with id R.id.foo resolves to
     * R.array.foo. getIdentifier returns 0 when no such array exists, and every caller treats 0 as
     * "no metadata".
     */
    fun getArrayResourceId(@IdRes id: Int): Int {
        return context.resources.getIdentifier(context.resources.getResourceEntryName(id), "array", context.packageName)
    }

    /**
     * Skips disabled and hidden items, unlike findBottomBarItem. The return inside the lambda
     * leaves the whole function, so the first matching item in registration order is returned.
     */
    fun findMenuItemOfType(type: ActionModel): MenuItem? {
        for (menu in menusById.values) {
            for (item in menu) {
                // Parse the meta data from the menu item
                item.takeIf { it.isEnabled && it.isVisible }
                    ?.let { getArrayResourceId(it.itemId).takeIf { id -> id != 0 } }
                    ?.let {
                        context.resources.getStringArray(it)
                    }
                    ?.let {
                        parseType(it.getOrNull(0))
                    }
                    ?.let { actionModel ->
                        if (actionModel == type) {
                            return item
                        }
                    }
            }
        }

        return null
    }

    /**
     * True only when the bottom-bar menu is registered and findItem locates the id in it.
     */
    fun isBottomBarItem(@IdRes id: Int): Boolean {
        return menusById[R.menu.appbuilder__menu__bottom_bar]?.findItem(id) != null
    }

    /**
     * A return value of 0 means there is no default icon for the type. applyDefaultIcon relies on
     * that value.
     */
    @DrawableRes
    fun getIconRes(type: ActionModel): Int {
        return when (type) {
            ActionModel.SEARCH -> R.drawable.ic_main_menu_map
            ActionModel.TRACK_RECORDER -> R.drawable.ic_main_menu_record
            ActionModel.DISCOVER_PAGE -> R.drawable.ic_main_menu_marker
            ActionModel.COMMUNITY -> R.drawable.ic_main_menu_user
            else -> 0
        }
    }

    /**
     * Receives the registered menu in which at least one item's visibility actually changed.
     */
    interface MenuChangeListener {
        fun onMenuChanged(menu: Menu)
    }

    /**
     * Builds the fragment through createFragment, then adds the tab flag and the item's icon
     * resources to the fragment's existing arguments bundle. Every branch of createFragment gives
     * its fragment a non-null arguments bundle, so the error below is not reached for a non-null
     * fragment.
     */
    fun createFragmentForItem(
        menuItem: MenuItem,
        type: ActionModel,
        configuration: JsonNode?,
    ): MapContainerFragment? {
        val isTab = isBottomBarItem(menuItem.itemId)
        var fragment: MapContainerFragment? = createFragment(menuItem.title.toString(), type, configuration, isTab)
            ?: return null

        // fragment cannot be null here, because the elvis above returned early.
        val args = (fragment!!.arguments
            ?: error("lookupFragment must create a fragment with arguments"))

        args.putBoolean("module_is_navigation_bar_view_item", isTab)

        // getIconIds returns the normal icon and the selected icon, in that order. An entry of 0
        // is not stored, so the fragment falls back to whatever it does without these keys.
        getIconIds(menuItem)?.also { iconIds ->
            iconIds.getOrNull(0)?.takeIf { it != 0 }?.let { iconRes ->
                args.putInt("module_menu_item_icon", iconRes)
            }
            iconIds.getOrNull(1)?.takeIf { it != 0 }?.let { iconRes ->
                args.putInt("module_menu_item_icon_selected", iconRes)
            }
        }

        // The same bundle instance is assigned back to the fragment.
        fragment.arguments = args
        return fragment
    }

    /**
     * Project menus are never treated as tabs. SEARCH therefore builds a configured search, and
     * WEB_PAGE can open a resolvable intent.
     */
    fun createFragmentForProjectMenu(menu: ProjectMenu): MapContainerFragment? {
        val entry = MenuMapper.toEntry(menu) ?: return null
        return createFragment(entry.title, entry.type, entry.configuration, false)
    }

    /**
     * Each branch creates a fragment, gives it an arguments bundle if it has none, and merges args
     * into it last. Keys placed in args, such as module_title and the branch-specific keys,
     * therefore overwrite keys of the same name that the fragment set itself. Types without a
     * branch return null.
     */
    fun createFragment(
        name: String,
        type: ActionModel,
        configuration: JsonNode?,
        isTab: Boolean,
    ): MapContainerFragment? {

        val args = Bundle()

        // Ensure we set the title of the module
        args.putString("module_title", name)

        return when (type) {
            ActionModel.SEARCH -> {
                // A tab search ignores the configuration completely.
                if (isTab) {
                    MapSearchFragment.newInstance(null).also {
                        if (it.arguments == null) {
                            it.arguments = Bundle()
                        }
                        it.requireArguments().putAll(args)
                    }
                } else {
                    // Views, filter parameters and the map interaction apply only to a search that
                    // is not a tab.
                    val views = parseViews(configuration)

                    val filterQueryBuilder = FilterQueryX.builder()

                    // The parameters array is converted into a list of Parameter objects, and null
                    // elements are dropped. MULTI_VALUE parameters append values, so two
                    // multi-value entries with the same name both end up in the query. Any other
                    // type overwrites the earlier value. If Jackson fails to convert the array,
                    // the exception propagates out of createFragment.
                    configuration?.path("parameters")?.takeIf { it.isArray }?.let { node ->
                        ObjectMappers.getSharedValidatingMapper()
                            .convertValue(node, ParameterListType())
                            ?.filterNotNull()
                            .orEmpty()
                            .forEach { parameter ->
                                if (parameter.type == Parameter.Type.MULTI_VALUE) {
                                    filterQueryBuilder.addMultiValueParameterValue(parameter.name, parameter.value)
                                } else {
                                    filterQueryBuilder.set(parameter.name, parameter.value)
                                }
                            }
                    }

                    // This variable is read right after the call below. It is non-null only if
                    // requestMapResult runs the callback before returning, and it stays null when
                    // no delegate has been set.
                    var mapInteraction: MapBoxFragment.MapInteraction? = null
                    mapDelegate?.requestMapResult {
                        mapInteraction = it
                    }

                    Navigator.createSearchFragment(mapInteraction, filterQueryBuilder.build(), views.toTypedArray()).also {
                        if (it.arguments == null) {
                            it.arguments = Bundle()
                        }
                        it.requireArguments().putAll(args)
                    }
                }
            }
            ActionModel.TRACK_RECORDER -> {
                TrackRecorderFragment2.createTemplateInstance(context).also {
                    if (it.arguments == null) {
                        it.arguments = Bundle()
                    }
                    it.requireArguments().putAll(args)
                }
            }
            ActionModel.DISCOVER_PAGE -> {
                DiscoverFragment().also {
                    if (it.arguments == null) {
                        it.arguments = Bundle()
                    }
                    it.requireArguments().putAll(args)
                }
            }
            ActionModel.COMMUNITY -> {
                MyPageFragment.newInstance().also {
                    if (it.arguments == null) {
                        it.arguments = Bundle()
                    }
                    it.requireArguments().putAll(args)
                }
            }
            ActionModel.SETTINGS_STATIC -> {
                SettingsFragment().also {
                    if (it.arguments == null) {
                        it.arguments = Bundle()
                    }
                    it.requireArguments().putAll(args)
                }
            }
            ActionModel.EMERGENCY_CALL_STATIC -> {
                EmergencyCallFragment().also {
                    if (it.arguments == null) {
                        it.arguments = Bundle()
                    }
                    it.requireArguments().putAll(args)
                }
            }
            // When object_id is missing, path returns a missing node, and asText with a default
            // then yields "unknown". When start_tab is missing, asText(null) gives null, so that
            // key is omitted.
            ActionModel.OOI_DETAILS -> {
                OoiDetailsFragment().also {
                    args.putString(
                        "ooi_id",
                        configuration?.path("object_id")?.asText("unknown") ?: "unknown",
                    )
                    configuration?.path("start_tab")?.asText(null)?.let { startTab ->
                        args.putString("start_tab", startTab)
                    }
                    if (it.arguments == null) {
                        it.arguments = Bundle()
                    }
                    it.requireArguments().putAll(args)
                }
            }
            ActionModel.SNIPPETS -> {
                val views = parseViews(configuration)
                // get returns null for an absent key, in which case the builder receives no ids.
                val objectIds = configuration?.get("object_ids")?.mapNotNull { it.asText() }

                val builder = SnippetListFragment.newBuilder().apply { objectIds?.let { setIds(it) } }

                MapListDestination.newInstance(name, false, views.toTypedArray(), builder).also {
                    if (it.arguments == null) {
                        it.arguments = Bundle()
                    }
                    it.requireArguments().putAll(args)
                }
            }
            ActionModel.WEB_PAGE -> {
                // A missing configuration or url key gives an empty URL.
                val url = configuration?.get("url")?.asText("") ?: ""

                val intent = IntentFactory.createIfResolvableFromUrl(context, url)
                // The intent is wrapped in ModuleContainerFragment only when it resolves and the
                // item is not a tab. Tabs and unresolvable URLs always load the URL in
                // WebViewFragment2.
                when {
                    intent != null && !isTab -> {
                        ModuleContainerFragment().also {
                            args.putParcelable("intent", intent)
                            if (it.arguments == null) {
                                it.arguments = Bundle()
                            }
                            it.requireArguments().putAll(args)
                        }
                    }
                    else -> {
                        WebViewFragment2().also {
                            args.putString("url", url)
                            if (it.arguments == null) {
                                it.arguments = Bundle()
                            }
                            it.requireArguments().putAll(args)
                        }
                    }
                }
            }
            ActionModel.CATEGORY_TREE -> {
                CategoryTreeFragment().also {
                    // A category is kept only if its ooi_type is recognised by OoiType.from and it
                    // has an id. Entries that fail either check are dropped, so a category with no
                    // id disappears. ooiPairs is null when there is no configuration.
                    val ooiPairs = configuration?.path("categories")?.let { categories ->
                        categories.mapNotNull { node ->
                            val ooiType = OoiType.from(node.path("ooi_type").asText(null))
                            // The id is read only after the type has been recognised.
                            val id = if (ooiType != null) node.path("id").asText(null) else null
                            if (ooiType != null && id != null) {
                                Pair.create(ooiType, id)
                            } else {
                                null
                            }
                        }
                    }
                    CategoryTreeFragment.writeOoiPairs(args, ooiPairs)
                    if (it.arguments == null) {
                        it.arguments = Bundle()
                    }
                    it.requireArguments().putAll(args)
                }
            }
            ActionModel.PORTAL_PAGES_STATIC -> {
                // linkedMapOf keeps the pages in the order listed. Because the map is keyed by the
                // title string, two pages with the same localised title would collapse into one
                // entry.
                val items: MutableMap<String, ProjectModuleX.PortalPage> = linkedMapOf(
                    context.getString(R.string.menu_imprint) to ProjectModuleX.PortalPage.IMPRINT,
                    context.getString(R.string.menu_privacy) to ProjectModuleX.PortalPage.PRIVACY,
                    context.getString(R.string.menu_terms_and_conditions) to ProjectModuleX.PortalPage.TERMS_AND_CONDITIONS,
                    context.getString(R.string.menu_map_copyright) to ProjectModuleX.PortalPage.MAP_COPYRIGHT,
                    context.getString(R.string.menu_image_handling) to ProjectModuleX.PortalPage.IMAGE_HANDLING,
                )
                // When pro upgrades are active, two more pages are appended after the five fixed
                // ones.
                if (PurchaseSettings.isProAccountUpgradesActive(context)) {
                    items[context.getString(R.string.menu_customer_information)] = ProjectModuleX.PortalPage.CUSTOMER_INFORMATION
                    items[context.getString(R.string.menu_right_of_revocation)] = ProjectModuleX.PortalPage.RIGHT_OF_REVOCATION
                }

                val oax = OAX(context)

                val moduleItems = items.map { entry ->
                    val title = entry.key
                    val portalPage = entry.value
                    val webViewArgs = Bundle().apply {
                        putString("url", oax.projectX().portalPageUrl(portalPage))
                    }
                    // The privacy page uses PrivacySettingsFragment2, while every other page uses
                    // the plain web view. Both receive the same url argument.
                    if (portalPage == ProjectModuleX.PortalPage.PRIVACY) {
                        GenericItemsModule.newFragmentItem(title, null, PrivacySettingsFragment2::class.java, webViewArgs, false)
                    } else {
                        GenericItemsModule.newFragmentItem(title, null, WebViewFragment2::class.java, webViewArgs, false)
                    }
                }.toTypedArray()

                // map runs eagerly, so every portal URL has already been read from oax before it
                // is cancelled.
                oax.cancel()

                GenericItemsModule().also {
                    args.putParcelableArray("items", moduleItems)
                    if (it.arguments == null) {
                        it.arguments = Bundle()
                    }
                    it.requireArguments().putAll(args)
                }
            }
            // Each object in items is built recursively through createFragment, always as a
            // non-tab. An entry is skipped if it is not an object, if its type is unknown, if its
            // name is not text, or if no fragment results. A missing config key is passed on as a
            // missing node rather than null.
            ActionModel.SUBMENU -> {
                val moduleItems: Collection<GenericItemsModule.ModuleItem> = configuration?.path("items")?.let { nodes ->
                    nodes.mapNotNull { node ->
                        if (node.isObject) {
                            val itemType = parseType(node.path("type").textValue())
                            val itemName = node.path("name").textValue()
                            if (itemType != null && itemName != null) {
                                createFragment(itemName, itemType, node.path("config"), false)?.let { fragment ->
                                    GenericItemsModule.newFragmentItem(itemName, null, fragment.javaClass, fragment.arguments, true)
                                }
                            } else {
                                null
                            }
                        } else {
                            null
                        }
                    }
                } ?: emptyList()

                GenericItemsModule().also {
                    args.putParcelableArray("items", moduleItems.toTypedArray())
                    if (it.arguments == null) {
                        it.arguments = Bundle()
                    }
                    it.requireArguments().putAll(args)
                }
            }
            ActionModel.AVALANCHE_REPORTS -> {
                // The event is tracked every time this fragment is created.
                Analytics2.track(Analytics2.Event.AVALANCHE_REPORT)
                MapListDestination().also {
                    args.putAll(
                        SnippetListFragment.newBuilder()
                            .setAvalancheReportQuery(AvalancheReportQuery.builder().build(), 2500)
                            .buildArguments()
                    )

                    // When the configuration names no views, both MAP and LIST are used.
                    val views: Set<MapListDestination.ViewType> = parseViews(configuration)
                    if (views.isNotEmpty()) {
                        MapListDestination.putViewTypes(args, "navigation_view_items", views)
                    } else {
                        MapListDestination.putViewTypes(
                            args,
                            "navigation_view_items",
                            setOf(MapListDestination.ViewType.MAP, MapListDestination.ViewType.LIST),
                        )
                    }

                    if (it.arguments == null) {
                        it.arguments = Bundle()
                    }
                    it.requireArguments().putAll(args)
                }
            }
            ActionModel.PROJECT_BASKETS -> {
                // If the app__associated_site string is empty or absent, the default selection is
                // TOP. Otherwise it is RECOMMENDED. A selection value in the configuration
                // overrides this default only when Selection.from recognises it.
                val defaultSelection = if (IconResolver.getStringResource(context, "app__associated_site").isNullOrEmpty()) {
                    ProjectBasketsQuery.Selection.TOP
                } else {
                    ProjectBasketsQuery.Selection.RECOMMENDED
                }
                val selection = ProjectBasketsQuery.Selection.from(
                    configuration?.path("selection")?.asText("")
                ) ?: defaultSelection

                MapListDestination().also {
                    args.putAll(
                        SnippetListFragment.newBuilder()
                            .setProjectBasketsQuery(ProjectBasketsQuery.builder().selection(selection).build())
                            .buildArguments()
                    )
                    // Baskets always show only the list, and any configured views are ignored.
                    MapListDestination.putViewTypes(
                        args,
                        "navigation_view_items",
                        setOf(MapListDestination.ViewType.LIST),
                    )
                    if (it.arguments == null) {
                        it.arguments = Bundle()
                    }
                    it.requireArguments().putAll(args)
                }
            }
            ActionModel.CONTENT_TYPES -> {
                OoiPickerFragment.createInstance().also {
                    if (it.arguments == null) {
                        it.arguments = Bundle()
                    }
                    it.requireArguments().putAll(args)
                }
            }
            ActionModel.CHALLENGES_PAGE -> {
                ChallengesFragment().also {
                    if (it.arguments == null) {
                        it.arguments = Bundle()
                    }
                    it.requireArguments().putAll(args)
                }
            }
            ActionModel.SOCIAL_GROUPS_PAGE -> {
                SocialGroupsFragment.newInstance().also {
                    if (it.arguments == null) {
                        it.arguments = Bundle()
                    }
                    it.requireArguments().putAll(args)
                }
            }
            ActionModel.TEAM_ACTIVITIES_PAGE -> {
                TeamActivitiesFragment.newInstance().also {
                    if (it.arguments == null) {
                        it.arguments = Bundle()
                    }
                    it.requireArguments().putAll(args)
                }
            }
            ActionModel.ROUTE_PLANNER -> {
                RoutePlannerFragment.newInstance().also {
                    if (it.arguments == null) {
                        it.arguments = Bundle()
                    }
                    it.requireArguments().putAll(args)
                }
            }
            else -> null
        }
    }

    /**
     * Checks the bottom_bar, main and activities menus in that order, skipping any that are not
     * registered. The item's top-level index selects the drawable names. For example, an item at
     * index 2 of the main menu looks up menu__main__2__icon and menu__main__2__icon_selected. The
     * first menu that contains the item wins. The result is null if no checked menu contains it.
     */
    fun getIconIds(menuItem: MenuItem): IntArray? {
        val bottomBarMenu = menusById[R.menu.appbuilder__menu__bottom_bar]
        val mainMenuId = IconResolver.getResourceIdOrNull(context, "appbuilder__menu__main", "menu")
        val mainMenu = mainMenuId?.let { menusById[it] }
        val activitiesMenuId = IconResolver.getResourceIdOrNull(context, "appbuilder__menu__activities", "menu")
        val activitiesMenu = activitiesMenuId?.let { menusById[it] }

        return linkedMapOf<String, Menu?>(
            "bottom_bar" to bottomBarMenu,
            "main" to mainMenu,
            "activities" to activitiesMenu,
        )
            .filterValues { it != null }
            .asSequence()
            .mapNotNull { (menuName, menu) ->
                for (i in 0 until menu!!.size()) {
                    // Compares item ids, so only top-level items are matched.
                    if (menu.getItem(i)?.itemId == menuItem.itemId) {
                        return@mapNotNull intArrayOf(
                            IconResolver.getResourceId(context, "menu__${menuName}__${i}__icon", "drawable"),
                            IconResolver.getResourceId(context, "menu__${menuName}__${i}__icon_selected", "drawable"),
                        )
                    }
                }
                null
            }
            .firstOrNull()
    }

    /**
     * The string "map" is accepted as an alias for SEARCH. Every other string goes to
     * ActionModel.fromType.
     */
    fun parseType(type: String?): ActionModel? {
        return if ("map" == type) ActionModel.SEARCH else ActionModel.fromType(type)
    }

    /**
     * Null and blank strings give null. Valid JSON that is not an object, such as "[1]", also
     * gives null through the safe cast. A parse error prints its stack trace and gives null.
     */
    fun parseConfig(config: String?): ObjectNode? {
        config ?: return null
        if (config.isBlank()) {
            return null
        }

        return try {
            // The result is an ObjectNode, which compares by content. setItemVisibility depends on
            // this when it matches configurations.
            ObjectMapper().readTree(config) as? ObjectNode
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }

    fun setMapDelegate(mapDelegate: MapContainerFragment.MapController?) {
        this.mapDelegate = mapDelegate
    }

    /**
     * Items are matched by type across every registered menu, including items that are already
     * hidden. When config is non-null, an item matches only if its own element 1 parses to an
     * equal object, so items without a configuration never match. Visible and enabled are always
     * set together.
     */
    fun setItemVisibility(actionModel: ActionModel, config: ObjectNode?, visible: Boolean) {
        for (menu in menusById.values) {
            var hasChanges = false
            for (menuItem in menu) {
                getArrayResourceId(menuItem.itemId).takeIf { it != 0 }
                    ?.let {
                        context.resources.getStringArray(it)
                    }
                    ?.let { stringArray ->
                        parseType(stringArray.getOrNull(0))
                            ?.takeIf { it == actionModel }
                            ?.let {
                                if (config != null) {
                                    // Only match the configurations if a config is set
                                    if (stringArray.size > 1) {
                                        parseConfig(stringArray[1])
                                            ?.takeIf { it == config }
                                            ?.let {
                                                // The change is recorded only if visibility actually
                                                // flips, so hiding an item that is already hidden
                                                // notifies no one.
                                                hasChanges = hasChanges || (menuItem.isVisible != visible)
                                                menuItem.isVisible = visible
                                                menuItem.isEnabled = visible
                                            }
                                    }
                                } else {
                                    // Ignore the actual configuration
                                    hasChanges = hasChanges || (menuItem.isVisible != visible)
                                    menuItem.isVisible = visible
                                    menuItem.isEnabled = visible
                                }
                            }
                    }
            }

            // Listeners are notified once per menu, not once per changed item.
            if (hasChanges) {
                listeners.forEach { it.onMenuChanged(menu) }
            }
        }
    }

    /**
     * True when the item's type is SEARCH or ROUTE_PLANNER. An unknown id gives false.
     */
    fun isMapOrPlannerItem(menuItemId: Int): Boolean {
        val itemType = getItemType(menuItemId)
        return ActionModel.SEARCH == itemType || ActionModel.ROUTE_PLANNER == itemType
    }

    fun isSupportedMenu(menu: ProjectMenu): Boolean {
        return MenuMapper.isSearchOrRoutePlanner(menu)
    }

    /**
     * Only fills in an icon the XML left empty. Types for which getIconRes returns 0 keep no icon.
     */
    fun applyDefaultIcon(menuItem: MenuItem, type: ActionModel) {
        // Set an icon based on the type if not defined in the menu xml file
        if (menuItem.icon == null) {
            getIconRes(type).takeIf { it != 0 }?.let { menuItem.setIcon(it) }
        }
    }

    /**
     * Updates every item of the given type in every menu. A null title or icon restores the value
     * from the resource copy kept by registerMenu. That copy does not include icons added by
     * applyDefaultIcon, so restoring an item that had no XML icon clears its icon. Listeners are
     * not notified.
     */
    fun updateItems(type: ActionModel, newTitle: String?, newIcon: Drawable?) {
        for ((menuId, menu) in menusById) {
            for (menuItem in menu) {
                getArrayResourceId(menuItem.itemId).takeIf { it != 0 }
                    ?.let {
                        context.resources.getStringArray(it)
                    }
                    ?.let { stringArray ->
                        parseType(stringArray.getOrNull(0))
                            ?.takeIf { it == type }
                            ?.let {
                                // Change the title
                                if (newTitle != null) {
                                    menuItem.title = newTitle
                                } else {
                                    configuredMenus[menuId]?.findItem(menuItem.itemId)?.also {
                                        menuItem.title = it.title
                                    }
                                }

                                // Change the icon
                                if (newIcon != null) {
                                    menuItem.icon = newIcon
                                } else {
                                    configuredMenus[menuId]?.findItem(menuItem.itemId)?.also {
                                        menuItem.setIcon(it.icon)
                                    }
                                }
                            }
                    }
            }
        }
    }

    /**
     * A type token that lets Jackson's convertValue produce a List of Parameter objects instead of
     * raw maps.
     */
    private class ParameterListType : TypeReference<List<Parameter?>?>()

    companion object {

        /**
         * Only the values "map" and "list" are recognised, case-insensitively. Any other value is
         * ignored. The LinkedHashSet keeps the first-seen order and drops repeats, so
         * ["List","map","LIST","grid"] gives LIST then MAP. A null configuration, or one with no
         * views key, gives an empty set.
         */
        private fun parseViews(configuration: JsonNode?): Set<MapListDestination.ViewType> {
            val viewsNode = configuration?.path("views") ?: return emptySet()
            val views: MutableSet<MapListDestination.ViewType> = LinkedHashSet()
            viewsNode.forEach { node ->
                val view = node.asText(null)
                if (view != null) {
                    if (view.equals("map", ignoreCase = true)) {
                        views.add(MapListDestination.ViewType.MAP)
                    } else if (view.equals("list", ignoreCase = true)) {
                        views.add(MapListDestination.ViewType.LIST)
                    }
                }
            }
            return views
        }
    }

}
