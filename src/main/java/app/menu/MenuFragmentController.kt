/*
 * Switches the fragment shown in one container according to the selected menu item, leaving item
 * lookup, types and fragment creation to a MenuManager. Each menu-item fragment is tagged with its
 * item id as a string, which is how currentFragmentId recovers the selection. Every select method
 * funnels into showItemFragment, which either hands intent data to the visible fragment or clears
 * the back stack and commits a replace. Bottom-bar fragments replace the container without a
 * back-stack entry and may keep their state in savedFragmentStates, which saveState and
 * restoreState carry across recreation in a Bundle.
 */
package app.menu

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Parcelable
import android.view.Menu
import android.view.MenuItem
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.MapContainerFragment
import app.shell.DeepLinkHandler
import app.extensions.canExecuteTransaction
import app.ui.fragments.Logger2

class MenuFragmentController(
    context: Context,
    private val fragmentManager: FragmentManager,
    private val containerId: Int
) {
    private val menuManager = MenuManager(context)

    /**
     * Saved instance state per menu item id, applied to a fresh fragment when that item is shown
     * again; a value may be null when the fragment manager returned no state.
     */
    private val savedFragmentStates = mutableMapOf<Int, Fragment.SavedState?>()

    fun populateMenu(menuId: Int, menu: Menu) {
        menuManager.registerMenu(menuId, menu)
    }

    /**
     * Adds a listener for menu changes.
     */
    fun setMenuListener(menuListener: MenuManager.MenuChangeListener) {
        menuManager.addListener(menuListener)
    }

    fun getTypeForItem(itemId: Int): ActionModel? {
        return menuManager.getItemType(itemId)
    }

    fun getFragmentId(fragment: BaseFragment?): Int {
        // A tag of "42" yields 42; a null fragment, a null tag (as set by showMenuFragment) or a
        // non-numeric tag yields -1.
        return fragment?.tag?.toIntOrNull() ?: -1
    }

    @Suppress("unused")
    val backStackCount: Int
        get() = fragmentManager.backStackEntryCount

    val currentFragment: MapContainerFragment?
        get() = fragmentManager.findFragmentById(containerId) as MapContainerFragment?

    val currentFragmentId: Int
        get() = getFragmentId(currentFragment)

    fun getMenuItem(type: ActionModel): MenuItem? {
        return menuManager.findMenuItemOfType(type)
    }

    fun setMapDelegate(mapDelegate: MapContainerFragment.MapController) {
        menuManager.setMapDelegate(mapDelegate)
    }

    /**
     * Acts only when this type's item is already visible: that item's fragment is rebuilt with
     * reloadIfVisible set and true is returned; otherwise nothing happens and false is returned.
     */
    fun selectItemForType(type: ActionModel, intent: Intent?): Boolean {
        var itemAlreadySelected = false

        val menuItem = menuManager.findMenuItemOfType(type)
        if (menuItem != null && menuItem.itemId == currentFragmentId) {
            itemAlreadySelected = true
            showItemFragment(menuItem.itemId, intent, true)
        }

        return itemAlreadySelected
    }

    /**
     * Expects the Bundle built by saveState: a key such as "fragment_state_7" restores id 7,
     * entries with null state are skipped, and other keys are ignored.
     */
    fun restoreState(state: Parcelable?, loader: ClassLoader) {
        if (state == null) {
            return
        }

        savedFragmentStates.clear()

        val bundle = state as Bundle
        bundle.classLoader = loader
        for (key in bundle.keySet()) {
            if (key.startsWith("fragment_state_")) {
                val fragmentState = bundle.getParcelable<Fragment.SavedState>(key) ?: continue

                val contentId = key.replace("fragment_state_", "")
                savedFragmentStates[contentId.toInt()] = fragmentState
            }
        }
    }

    fun saveState(): Parcelable {
        val bundle = Bundle()
        for ((key, value) in savedFragmentStates) {
            bundle.putParcelable("fragment_state_$key", value)
        }
        return bundle
    }

    fun setItemVisible(type: ActionModel, configToMatch: ObjectNode?, visible: Boolean) {
        menuManager.setItemVisibility(type, configToMatch, visible)
    }

    fun selectItem(@IdRes menuItemId: Int): MenuItem? {
        return showItemFragment(menuItemId, null, false)
    }

    fun selectItemWithIntent(@IdRes menuItemId: Int, intent: Intent?): MenuItem? {
        return showItemFragment(menuItemId, intent, false)
    }

    /**
     * Displays the new fragment.
     */
    fun showItemFragment(
        @IdRes menuItemId: Int, intent: Intent?, reloadIfVisible: Boolean
    ): MenuItem? {
        // The same item is already visible and no reload was asked for, so no transaction is made;
        // only the intent's data is handed over.
        if (currentFragmentId == menuItemId && !reloadIfVisible) {
            val currentMapFragment = currentFragment
            if (intent != null && currentMapFragment != null) {
                val intentData = DeepLinkHandler.extrasWithAction(intent)
                // A resumed fragment may handle the data at once; if it reports it consumed, its
                // arguments are left untouched.
                if (currentMapFragment.isResumed) {
                    val dataConsumed = currentMapFragment.consumeIntentData(intentData)
                    if (dataConsumed) {
                        return menuManager.findMenuItem(menuItemId)
                    }
                }

                // Otherwise the data waits under "intent_data" in the fragment's arguments,
                // creating the Bundle if there is none.
                val fragmentArgs = currentMapFragment.arguments
                    ?: Bundle()

                // Save the Intent data in the fragment arguments.
                fragmentArgs.putBundle("intent_data", intentData)
                currentMapFragment.arguments = fragmentArgs
            }

            return menuManager.findMenuItem(menuItemId)
        }

        // Committing after state is saved throws IllegalStateException, so nothing is shown and
        // null is returned.
        if (fragmentManager.isStateSaved || fragmentManager.isDestroyed) {
            return null
        }

        // A null fragment aborts here, before the back stack is touched.
        val createdFragment = menuManager.createFragmentForMenuItem(menuItemId) ?: return null

        // setInitialSavedState only takes effect before the fragment is added, so it is applied
        // ahead of the transaction.
        savedFragmentStates[menuItemId]?.let { savedState ->
            createdFragment.setInitialSavedState(savedState)
        }

        // Pops every back-stack entry, so each switch starts from an empty stack.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)

        val transaction = fragmentManager.beginTransaction().setReorderingAllowed(true)

        if (intent != null) {
            val forwardedData = DeepLinkHandler.extrasWithAction(intent)
            val args = createdFragment.arguments ?: Bundle()
            args.putBundle("intent_data", forwardedData)
            createdFragment.arguments = args
        }

        // Bottom-bar items replace the container without a back-stack entry. The old fragment's
        // child back stack is cleared unless it is itself a bottom-bar item showing a toolbar, in
        // which case its state is saved instead.
        if (menuManager.isBottomBarItem(menuItemId)) {
            val oldFrag = currentFragment
            if (oldFrag != null) {
                val oldFragId = getFragmentId(oldFrag)

                val isOldFragBottomBarItem = menuManager.isBottomBarItem(oldFragId)
                val childFragmentManager = oldFrag.childFragmentManager
                val backStackCount = childFragmentManager.backStackEntryCount
                // Pops once per child entry, each time only if canExecuteTransaction allows it.
                for (i in 0 until backStackCount) {
                    if (!isOldFragBottomBarItem || !oldFrag.shouldShowToolbar()) {
                        if (oldFrag.canExecuteTransaction()) {
                            childFragmentManager.popBackStack()
                        }
                    }
                }

                // Save the state and content id of the current fragment (if applicable).
                if (isOldFragBottomBarItem && oldFrag.shouldShowToolbar()) {
                    // Keyed by the old item id, so reselecting that tab restores it through
                    // setInitialSavedState above.
                    savedFragmentStates[oldFragId] = fragmentManager.saveFragmentInstanceState(oldFrag)
                }
            }

            // The id string as tag is what getFragmentId parses back.
            transaction.replace(containerId, createdFragment, menuItemId.toString())
        } else {

            // A map or planner item with a bottom-bar counterpart is shown through that
            // counterpart instead; the created fragment is not shown, and when no intent was given
            // its arguments travel in a forwarding intent. The result is the counterpart's item.
            if (menuManager.isMapOrPlannerItem(menuItemId)) {
                val menuItem = menuManager.getBottomBarMenuItem(menuItemId)
                if (menuItem != null) {
                    val bottomBarIntent = intent
                        ?: Intent("com.zendelix.FORWARDED_TO_NAVIGATION_BAR_VIEW_MENU_ITEM")
                            .also {
                                val forwardedBundle = createdFragment.arguments
                                if (forwardedBundle != null) {
                                    it.putExtras(forwardedBundle)
                                }
                            }

                    return selectMenuItemWithIntent(menuItem, bottomBarIntent)
                }
            }

            // Other items go on the back stack, so Back restores the fragment that was in the
            // container.
            transaction.replace(containerId, createdFragment, menuItemId.toString())
                .addToBackStack(null)
        }

        if (!fragmentManager.isDestroyed && !fragmentManager.isStateSaved) {
            transaction.commit()
        }

        return menuManager.findMenuItem(menuItemId)
    }

    @Suppress("unused")
    fun selectMenuItem(item: MenuItem): MenuItem? {
        return showItemFragment(item.itemId, null, false)
    }

    fun selectMenuItemWithIntent(item: MenuItem, intent: Intent?): MenuItem? {
        return showItemFragment(item.itemId, intent, false)
    }

    /**
     * The resolved item is returned whether or not showing it succeeded; an unresolved type is
     * logged and gives null.
     */
    fun selectType(type: ActionModel, intent: Intent?): MenuItem? {
        val menuItem = menuManager.findMenuItemOfType(type)
        if (menuItem != null) {
            selectItemWithIntent(menuItem.itemId, intent)
            return menuItem
        }

        Logger2.error(
            MenuFragmentController::class.java.name,
            "Error: failed to resolve menuItem for type=$type"
        )
        return null
    }

    /**
     * Null means nothing was shown because the manager had saved state, was destroyed or created
     * no fragment; true with an item means it was routed to a bottom-bar item; true with null
     * means the fragment was pushed on the back stack.
     */
    fun showMenuFragment(menu: com.zendelix.sdk.objects.project.menu.Menu): Pair<Boolean, MenuItem?>? {
        if (fragmentManager.isStateSaved || fragmentManager.isDestroyed) {
            return null
        }

        // Popped before the fragment is created, so a null fragment still leaves the stack
        // cleared.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)

        val createdFragment = menuManager.createFragmentForProjectMenu(menu) ?: return null

        val transaction = fragmentManager.beginTransaction().setReorderingAllowed(true)

        if (menuManager.isSupportedMenu(menu)) {
            val bottomBarMenuItem = menuManager.getMenuItemForProjectMenu(menu)
            if (bottomBarMenuItem != null) {
                val bottomBarIntent = Intent("com.zendelix.FORWARDED_TO_NAVIGATION_BAR_VIEW_MENU_ITEM")
                    .also {
                        val forwardedBundle = createdFragment.arguments
                        if (forwardedBundle != null) {
                            it.putExtras(forwardedBundle)
                        }
                    }

                val menuItem = selectMenuItemWithIntent(bottomBarMenuItem, bottomBarIntent)
                return true to menuItem
            }
        }

        // Added with a null tag, so currentFragmentId reports -1 while it is visible.
        transaction.replace(containerId, createdFragment, null)
            .addToBackStack(null)

        if (!fragmentManager.isDestroyed && !fragmentManager.isStateSaved) {
            transaction.commit()
        }

        return true to null
    }

    fun updateItem(type: ActionModel, newTitle: String?, newIcon: Drawable?) {
        menuManager.updateItems(type, newTitle, newIcon)
    }

    companion object
}
