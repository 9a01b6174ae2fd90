/*
 * Wraps a PopupMenu whose three checkable items mirror three RoutePlannerSettings flags. The
 * constructor reads each flag once, sets the matching item's checked state and routes that item's
 * clicks to this object. A click writes the inverse of the item's current check into its flag,
 * then flips the item. Nothing here shows the menu; callers use the public popupMenu for that.
 */
package app.routing.split

import android.content.Context
import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu
import com.zendelix.gozo.R
import app.settings.RoutePlannerSettings

/**
 * this is the wrapper around the popup menu for route planner options
 */
class TourPlannerOptionsMenu(
    private val context: Context,
    view: View,
) : MenuItem.OnMenuItemClickListener {
    /**
     * Read only while init runs to seed the check marks; the items are not synced again if the
     * flags change elsewhere.
     */
    private val settings: RoutePlannerSettings
    /**
     * the popup menu
     */
    val popupMenu: PopupMenu
    /**
     * findItem returns null when the menu has no such id, so these stay nullable and a missing
     * item is skipped.
     */
    private var ignoreClosuresItem: MenuItem? = null
    private var ferriesItem: MenuItem? = null
    private var liftsItem: MenuItem? = null

    init {
        settings = RoutePlannerSettings(context)
        popupMenu = PopupMenu(context, view)
        popupMenu.inflate(R.menu.tour_planner_options_menu)
        ignoreClosuresItem = popupMenu.menu?.findItem(R.id.ignore_closures)
        ignoreClosuresItem?.setChecked(settings.isIgnoreClosures)

        ignoreClosuresItem?.setOnMenuItemClickListener(this)
        ferriesItem = popupMenu.menu?.findItem(R.id.include_ferries)
        ferriesItem?.setChecked(settings.isIncludeFerries)

        ferriesItem?.setOnMenuItemClickListener(this)
        liftsItem = popupMenu.menu?.findItem(R.id.include_lifts)
        liftsItem?.setChecked(settings.isIncludeLifts)

        liftsItem?.setOnMenuItemClickListener(this)
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        if (item == ignoreClosuresItem) {
            // The new value is read from isChecked before setChecked flips it, so the order
            // matters: a checked item sets its flag to false and then becomes unchecked.
            settings.isIgnoreClosures=!item.isChecked
        } else if (item == ferriesItem) {
            settings.isIncludeFerries=!item.isChecked

        } else if (item == liftsItem) {
            settings.isIncludeLifts=!item.isChecked

        }
        item.setChecked(!item.isChecked)

        // give the item an empty collapsible action view
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
        item.setActionView(View(context))
        item.setOnActionExpandListener(NoOpActionExpandListener())
        // False leaves the click unconsumed, so other handlers for the menu item still run.
        return false
    }

    /**
     * Returning false from both callbacks suppresses the expand or collapse of the item's action
     * view.
     */
    class NoOpActionExpandListener : MenuItem.OnActionExpandListener {
        override fun onMenuItemActionExpand(item: MenuItem): Boolean {
            return false
        }

        override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
            return false
        }
    }
}
