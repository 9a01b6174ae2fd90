/*
 * Shows a menu as a speed dial of mini buttons around a floating button, inside a dialog. create
 * packs the menu resource and several item-id arrays into the arguments. onCreate inflates the
 * menu and hides listed items, which must happen before onCreateView reads the menu. onCreateView
 * places and possibly shifts the floating button, lists the visible items with active ones first,
 * and animates each mini button in. Tapping a mini button sends the item id through
 * LocalBroadcastManager to any registered SpeedDialItemReceiver and closes the dialog; tapping the
 * main button or the touch guard only closes it.
 */
package app.ui.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.annotation.IdRes
import androidx.annotation.MenuRes
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.binding.LayoutHolder
import app.menu.MenuBuilder
import com.zendelix.gozo.R
import com.zendelix.showcase.framework.getGoldenSectionWidth
import com.zendelix.showcase.framework.isLandscape
import com.zendelix.showcase.framework.isSplitScreenSupported
import com.zendelix.showcase.framework.isTwoPaneLayout
import com.zendelix.showcase.framework.views.SpeedDialFabButton
import dialog.BaseDialogFragment
import kotlin.jvm.JvmStatic

class SpeedDialFragment : BaseDialogFragment() {

    companion object {
        @JvmStatic
        fun create(
            adjustForSplitScreen: Boolean = true,
            @MenuRes menuResource: Int,
            customMargins: IntArray? = null,
            @IdRes hiddenItemIds: IntArray? = null,
            @IdRes proItemIds: IntArray? = null,
            @IdRes proPlusItemIds: IntArray? = null,
            @IdRes activeItemIds: IntArray? = null
        ): SpeedDialFragment {
            val args = Bundle()
            args.putBoolean("adjust_for_split_screen", adjustForSplitScreen)
            args.putInt("menu_resource", menuResource)
            args.putIntArray("hidden_item_ids", hiddenItemIds)
            args.putIntArray("custom_margins", customMargins)
            args.putIntArray("pro_item_ids", proItemIds)
            args.putIntArray("pro_plus_item_ids", proPlusItemIds)
            args.putIntArray("active_item_ids", activeItemIds)
            return SpeedDialFragment().apply {
                arguments = args
            }
        }

    }

    /**
     * Set in onCreate and read in onCreateView; the lifecycle runs onCreate first, so it is
     * initialised by then.
     */
    private lateinit var menu: Menu

    private var fab: SpeedDialFabButton? = null

    private var touchGuard: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(STYLE_NORMAL, R.style.AppTheme_Dialog_SpeedDial)

        // getInt gives 0 for an absent key, so the exception is thrown only when the arguments
        // bundle itself is null.
        val menuResource = arguments?.getInt("menu_resource")
            ?: throw IllegalArgumentException("Must not be started without menu parameter")

        menu = MenuBuilder(requireContext()).inflateMenu(menuResource).menu

        // Ids not found in the menu are ignored.
        arguments?.getIntArray("hidden_item_ids")?.forEach { itemId ->
            menu.findItem(itemId)?.isVisible = false
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val holder = LayoutHolder.inflate(R.layout.fragment_speed_dial, inflater, container)

        fab = holder.findView<SpeedDialFabButton>(R.id.fab)
        fab?.setFabImageResource(R.drawable.ic_clear_group_a_24dp)
        fab?.setOnClickListener {
            dismiss()
        }

        // Margins are read as left, top, right, bottom, and the array needs at least four entries.
        // In RTL, [16, 0, 48, 24] becomes left 48 and right 16.
        arguments?.getIntArray("custom_margins")?.let { margins ->
            (fab?.layoutParams as? ViewGroup.MarginLayoutParams)?.let { params ->
                if (requireContext().resources.getBoolean(R.bool.is_right_to_left)) {
                    // The custom margins are given for LTR layout.
                    // Reverse the margins for RTL layout.
                    params.setMargins(margins[2], margins[1], margins[0], margins[3])
                } else {
                    params.setMargins(margins[0], margins[1], margins[2], margins[3])
                }
                fab?.layoutParams = params
            }
        }

        // If the button already has a settled layout, the shift is applied at once; otherwise it
        // waits for the next layout pass.
        fab?.let {
            if (it.isLaidOut && !it.isLayoutRequested) {
                // The default here is false, whereas create defaults to true, so the two only
                // differ when the key is absent.
                val withAdjustSplitScreenLayout = arguments?.getBoolean("adjust_for_split_screen", false) ?: false

                if (isTwoPaneLayout(requireActivity()) && withAdjustSplitScreenLayout) {
                    // The button moves left by the screen width minus the golden section width: on
                    // a 1000 px screen with a 600 px section, translationX becomes -400.
                    fab?.translationX = -(resources.displayMetrics.widthPixels - requireContext().getGoldenSectionWidth()).toFloat()
                }
            } else {
                it.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View?,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int
                    ) {
                        // The listener removes itself, so the shift is applied on one layout only
                        // and not added again later.
                        v?.removeOnLayoutChangeListener(this)

                        val withAdjustSplitScreenLayout = arguments?.getBoolean("adjust_for_split_screen", false) ?: false

                        if (isTwoPaneLayout(requireActivity()) && withAdjustSplitScreenLayout) {
                            fab?.translationX = -(resources.displayMetrics.widthPixels - requireContext().getGoldenSectionWidth()).toFloat()
                        }
                    }
                })
            }
        }

        touchGuard = holder.findView(R.id.view_touch_guard)
        touchGuard?.setOnClickListener {
            dismiss()
        }

        val context = requireContext()

        // The elvis binds tighter than the comparison, so a bottom margin of 700 on an 1800 px
        // tall screen exceeds 600 and counts like landscape.
        if (isLandscape(context) || arguments?.getIntArray("custom_margins")?.getOrNull(3) ?: 0 > resources.displayMetrics.heightPixels / 3) {
            if (!isSplitScreenSupported(requireActivity())) {
                fab?.switchToHorizontal()
            }
        }

        // Copying the items lets them be reordered without touching the menu.
        val menuItems = arrayListOf<MenuItem>()
        for (index in 0 until menu.size()) {
            menuItems.add(menu.getItem(index))
        }

        // Active items map to false, and false sorts before true. The sort is stable, so order
        // within each group stays as in the menu.
        if (menuItems.size > 1) {
            // Move all active at top of the list.
            menuItems.sortWith(Comparator { a, b ->
                compareValues(!isActiveItem(a), !isActiveItem(b))
            })
        }

        // Items hidden in onCreate are skipped here.
        menuItems.filter { it.isVisible }.forEach { menuItem ->
            fab?.let { fabButton ->
                val container = fabButton.addMiniFab(
                    menuItem.title,
                    menuItem.icon,
                    isActiveItem(menuItem),
                    true,
                    isProItem(menuItem),
                    isProPlusItem(menuItem)
                ) {
                    // The broadcast is sent before dismiss, so receivers get the id even though
                    // the dialog closes right after.
                    LocalBroadcastManager.getInstance(requireContext())
                        .sendBroadcast(SpeedDialItemReceiver.createIntent(menuItem.itemId))
                    dismiss()
                }
                // Each mini button starts flat and transparent, then grows and fades in.
                container?.let {
                    it.scaleY = 0f
                    it.alpha = 0f
                    it.animate()
                        .scaleY(1f)
                        .alpha(1f)
                        .start()
                }
            }
        }

        fab?.alpha = 0f
        fab?.animate()?.alpha(1f)?.start()

        return holder.view
    }

    /**
     * Receives the selection of a mini fab and passes the [MenuItem.getItemId] of the selected item
     * to [onSpeedDialItemSelected].
     */
    abstract class SpeedDialItemReceiver : BroadcastReceiver() {

        /**
         * The filter and the intent use the same action, so a receiver registered with
         * createFilter gets every intent from createIntent.
         */
        companion object {
            @JvmStatic
            fun createFilter(): IntentFilter {
                return IntentFilter().apply {
                    addAction("com.zendelix.showcase.SPEED_DIAL_ITEM_SELECTED")
                }
            }

            @JvmStatic
            fun createIntent(itemId: Int): Intent {
                return Intent("com.zendelix.showcase.SPEED_DIAL_ITEM_SELECTED").apply {
                    putExtra("selected_item_id", itemId)
                }
            }

        }

        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "com.zendelix.showcase.SPEED_DIAL_ITEM_SELECTED") {
                // An intent without the extra is delivered as -1.
                onSpeedDialItemSelected(intent.getIntExtra("selected_item_id", -1))
            }
        }

        abstract fun onSpeedDialItemSelected(@IdRes selectedItemId: Int)
    }

    /**
     * A missing array counts as false. The pro and pro-plus checks below work the same way on
     * their own keys.
     */
    private fun isActiveItem(menuItem: MenuItem): Boolean {
        return arguments?.getIntArray("active_item_ids")?.contains(menuItem.itemId) ?: false
    }

    private fun isProItem(menuItem: MenuItem): Boolean {
        return arguments?.getIntArray("pro_item_ids")?.contains(menuItem.itemId) ?: false
    }

    private fun isProPlusItem(menuItem: MenuItem): Boolean {
        return arguments?.getIntArray("pro_plus_item_ids")?.contains(menuItem.itemId) ?: false
    }
}
