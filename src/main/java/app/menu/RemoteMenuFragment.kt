/*
 * Shows remote menus from MenuViewModel as rows built in code, limited to the group names passed
 * in the fragment arguments. onCreate decodes those names and obtains the view model, onCreateView
 * looks up the loading view, row container and bottom divider, and onActivityCreated marks the
 * view busy and observes myMenus. Each emission goes to bindMenus, which clears the container and
 * adds rows through addMenuView, or on null switches to an error state with a reload action.
 * Clicks on non-group rows reach the OnMenuClickListener.
 */
package app.menu

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.ViewModelProvider
import com.zendelix.gozo.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.image.IconFontIconQuery
import com.zendelix.sdk.objects.project.menu.GroupMenu
import com.zendelix.sdk.objects.project.menu.Menu
import com.zendelix.showcase.content.verbose.views.DividerView
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ViewLayoutUtils
import com.zendelix.showcase.framework.views.LoadingStateView
import app.binding.LayoutHolder
import app.display.DimensionUtils
import app.viewmodel.MenuViewModel
import app.resources2.IconResolver
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import kotlin.math.roundToInt

class RemoteMenuFragment : BaseFragment() {

    companion object {

        /**
         * Returns a new fragment instance for the specified context. This method resolves the
         * [GroupMenu.Name] to show from the `menu__main_menu_identifier` value and falls back to
         * [GroupMenu.Name.HAMBURGER_MENU].
         *
         * @param context The context used to resolve the menu name.
         *
         * @return A new `RemoteMenuFragment` instance that shows only the resolved menu name.
         */
        @JvmStatic
        fun createForContext(context: Context): RemoteMenuFragment {
            val menuName = IconResolver.getStringResource(context, "menu__main_menu_identifier")
            val menuNameEnum = GroupMenu.Name.from(menuName)
            return createWithMenuNames(listOf(menuNameEnum ?: GroupMenu.Name.HAMBURGER_MENU))
        }

        /**
         * Returns a new fragment instance that shows only the specified visibleMenuNames.
         */
        @JvmStatic
        fun createWithMenuNames(visibleMenuNames: List<GroupMenu.Name>): RemoteMenuFragment {
            val args = Bundle()
            // Stores each name's raw value; onCreate turns them back into names.
            args.putStringArray(ARG_VISIBLE_MENU_NAMES, visibleMenuNames.map { it.mRawValue }.toTypedArray())

            val fragment = RemoteMenuFragment()
            fragment.arguments = args
            return fragment
        }

        /**
         * Runs on every emission of myMenus and rebuilds the container from scratch, so repeated
         * emissions never duplicate rows.
         */
        private fun bindMenus(fragment: RemoteMenuFragment, menus: List<Menu>?) {
            fragment.dividerBottom?.visibility = View.GONE
            fragment.menuContainer?.removeAllViews()

            if (menus != null) {
                fragment.loadingStateView?.state = LoadingStateView.State.IDLE

                // Keeps only GroupMenu instances whose group name was requested; any other menu
                // casts to null and is dropped, since the list holds only non-null names.
                val filterMenus = menus.filter { menu ->
                    (menu as? GroupMenu)?.groupName in fragment.visibleMenuNames
                }

                val value = TypedValue()
                fragment.requireContext().theme
                    .resolveAttribute(android.R.attr.selectableItemBackground, value, true)

                // A group's items are added without a header for the group itself; a sub-item that
                // is a group gets its own header, children and dividers from addMenuView.
                for (menu in filterMenus) {
                    if (menu.menuType == Menu.MenuType.GROUP) {
                        (menu as? GroupMenu)?.items?.forEach { subMenu ->
                            fragment.addMenuView(fragment.requireContext(), subMenu)
                        }
                    } else {
                        fragment.addMenuView(fragment.requireContext(), menu)
                    }
                }
                // Shown only when at least one row was added, so an empty filtered list leaves it
                // hidden; the elvis binds tighter than the comparison, so a null container counts
                // as zero.
                fragment.dividerBottom?.visibility =
                    if (fragment.menuContainer?.childCount?.compareTo(0) ?: 0 > 0) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
            } else {
                // A null list marks a failed load; reload asks the view model to fetch again, and
                // its next emission runs bindMenus again.
                fragment.loadingStateView?.state = LoadingStateView.State.ERRONEOUS
                fragment.loadingStateView?.setMessage(fragment.getString(R.string.action_try_reload))
                fragment.loadingStateView?.setOnReloadClickListener {
                    fragment.viewModel.reload()
                }
            }
        }

        private const val ARG_VISIBLE_MENU_NAMES = "visible_menu_names"
    }

    private lateinit var viewModel: MenuViewModel
    private var loadingStateView: LoadingStateView? = null
    private var menuContainer: LinearLayoutCompat? = null
    private var dividerBottom: View? = null
    /**
     * Set in onCreate and read by bindMenus; never empty.
     */
    private lateinit var visibleMenuNames: List<GroupMenu.Name>

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Busy until the first emission; the views exist because onCreateView runs before this
        // callback, and viewModel was set in onCreate.
        loadingStateView?.state = LoadingStateView.State.BUSY
        viewModel.myMenus.observe(lifecycleOwner) { menus ->
            bindMenus(this, menus)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(MenuViewModel::class.java)
        // Unknown raw values map to null and are dropped; if nothing valid remains, including when
        // there are no arguments, HAMBURGER_MENU is used, so a single unrecognized name yields
        // [HAMBURGER_MENU].
        visibleMenuNames = arguments
            ?.getStringArray(ARG_VISIBLE_MENU_NAMES)
            ?.asList()
            .orEmpty()
            .map {
                GroupMenu.Name.from(it)
            }
            .filterNotNull()
            .ifEmpty {
                listOf(GroupMenu.Name.HAMBURGER_MENU)
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val layoutHolder =
            LayoutHolder.inflate(R.layout.fragment_remote_menu, inflater, container)
        // Nullable, so bindMenus and addMenuView skip view work when a view is absent.
        loadingStateView = layoutHolder.findView(R.id.loading_state)
        menuContainer = layoutHolder.findView(R.id.menu_container)
        dividerBottom = layoutHolder.findView(R.id.divider_bottom)
        return layoutHolder.view
    }

    /**
     * Builds one 56dp-high row: group entries become gray 13sp headers without a click action,
     * followed by their items and a closing divider; other entries become black 14sp clickable
     * rows.
     */
    private fun addMenuView(context: Context, menu: Menu) {
        val menuView = TextView(context)
        menuView.text = menu.title

        val textColor = ContextCompat.getColor(
            requireContext(),
            if (menu.menuType == Menu.MenuType.GROUP) {
                R.color.oa_gray_4b
            } else {
                R.color.oa_black
            }
        )

        // In dark mode the icon is tinted gray for group headers and white for other rows;
        // otherwise no tint is set.
        if (ViewLayoutUtils.isDarkMode(requireContext())) {
            TextViewCompat.setCompoundDrawableTintList(
                menuView,
                ColorStateList.valueOf(
                    ContextCompat.getColor(
                        requireContext(),
                        if (menu.menuType == Menu.MenuType.GROUP) {
                            R.color.oa_gray_4b
                        } else {
                            R.color.oa_white
                        }
                    )
                )
            )
        }
        menuView.setTextColor(textColor)
        menuView.setBackgroundResource(R.drawable.menu_item_background_ripple)
        menuView.compoundDrawablePadding = DimensionUtils.dpToPixelSize(context, 12f)
        val horizontalPadding = DimensionUtils.dpToPixelSize(context, 28f)
        val verticalPadding = DimensionUtils.dpToPixelSize(context, 16f)
        menuView.setPaddingRelative(
            horizontalPadding, verticalPadding, horizontalPadding, verticalPadding
        )
        menuView.gravity = Gravity.CENTER_VERTICAL
        menuView.setTextSize(
            TypedValue.COMPLEX_UNIT_SP,
            if (menu.menuType == Menu.MenuType.GROUP) 13f else 14f
        )
        Typeface.create("sans-serif-medium", Typeface.NORMAL)
            ?.let { menuView.setTypeface(it, Typeface.NORMAL) }

        // An icon is fetched only when the menu has an icon class: an icon-font URL is built for
        // height 256 at XXXDPI in the row's text color and loaded with Glide.
        menu.icon?.iconClass?.let { iconClass ->
            val menuIconSize = DimensionUtils.dpToPixelSize(requireContext(), 28f)

            val iconUrl = OAX(requireContext()).platformData().iconFontIconUrl(
                IconFontIconQuery.builder()
                    .height(256)
                    .name(iconClass)
                    .color(textColor)
                    .density(IconFontIconQuery.Density.XXXDPI)
                    .build()
            )
            iconUrl.let {
                OAGlide.with(menuView)
                    .load(it)
                    .into(object : CustomTarget<Drawable>() {
                        override fun onResourceReady(
                            resource: Drawable,
                            transition: Transition<in Drawable>?
                        ) {
                            // Compound drawables need explicit bounds; the height is fixed at
                            // menuIconSize and the width keeps the aspect ratio, so a 512x256
                            // drawable with an 84px size becomes 168x84.
                            resource.setBounds(
                                0,
                                0,
                                (resource.intrinsicWidth.toFloat() / resource.intrinsicHeight * menuIconSize).roundToInt(),
                                menuIconSize
                            )
                            menuView.setCompoundDrawables(
                                resource, null, null, null
                            )
                        }

                        override fun onLoadCleared(placeholder: Drawable?) {
                            // A null placeholder leaves the row's current drawable in place.
                            placeholder ?: return
                            placeholder.setBounds(
                                0,
                                0,
                                (placeholder.intrinsicWidth.toFloat() / placeholder.intrinsicHeight * menuIconSize).roundToInt(),
                                menuIconSize
                            )
                            menuView.setCompoundDrawables(
                                placeholder, null, null, null
                            )
                        }
                    })
            }
        }

        // A divider goes before a group header unless the container is empty or already ends with
        // one, so adjacent groups share one divider: GroupA(a1), GroupB(b1) yields header A, a1,
        // divider, header B, b1, divider.
        if (menu.menuType == Menu.MenuType.GROUP) {
            val childCount = menuContainer?.childCount ?: 0
            if (childCount != 0) {
                val lastChild = menuContainer?.children?.let { childViews ->
                    childViews.last()
                }
                if (lastChild !is DividerView) {
                    menuContainer?.addView(DividerView(context))
                }
            }
        }
        menuContainer?.addView(
            menuView,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                DimensionUtils.dpToPixelSize(requireContext(), 56f)
            )
        )

        // Only non-group rows respond to clicks; a group instead adds its items recursively, then
        // a trailing divider.
        if (menu.menuType != Menu.MenuType.GROUP) {
            menuView.setOnClickListener {
                notifyMenuClicked(menu, it)
            }
        } else {
            (menu as? GroupMenu)?.items?.forEach { menu ->
                addMenuView(context, menu)
            }
            menuContainer?.addView(DividerView(context))
        }
    }

    @BaseFragment.Listener
    private var listener: OnMenuClickListener? = null

    /**
     * Passes this fragment and the menu to the listener if one is set; the clicked view is not
     * forwarded.
     */
    private fun notifyMenuClicked(menu: Menu, view: View) {
        listener?.onMenuClicked(this, menu)
    }

    interface OnMenuClickListener {
        fun onMenuClicked(fragment: RemoteMenuFragment, menu: Menu)
    }
}
