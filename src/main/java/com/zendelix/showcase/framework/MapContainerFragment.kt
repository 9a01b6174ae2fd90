package com.zendelix.showcase.framework

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import androidx.annotation.IdRes
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.commit
import com.google.android.material.appbar.AppBarLayout
import com.zendelix.gozo.R
import com.zendelix.sdk.ResultListener
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.map.MapFragment
import app.access.OaxSdkFragment
import app.evlanor.SpeedDialFragment
import app.evlanor.SpeedDialOptions
import app.menu.Navigator
import app.menu.PaddingChange
import app.extensions.canExecuteTransaction
import animation.MapPadding
import app.viewmodel.UiState
import mapui.UiSpec

/**
 * Container for a module shown over the map; it delegates map control and insets handling to the
 * activity and posts UI work through the main-thread handler.
 */
open class MapContainerFragment : OaxSdkFragment(), MapFragment.PanelListener,
        BaseFragment.FragmentCallback {

    var title: String? = null
    var toolbar: Toolbar? = null

    /**
     * Indicates whether the fragment is shown as a top-level item of the navigation bar. Read from
     * the `module_is_navigation_bar_view_item` argument in [onCreate].
     */
    protected var navigationBarViewItem = false

    /**
     * Gives the options to handle the insets of the container and elements such as the toolbar.
     */
    @BaseFragment.Delegation(delegation = BaseFragment.Delegation.DelegationTarget.ACTIVITY, mandatory = true)
    var insetsProvider: InsetsProvider? = null

    @BaseFragment.Delegation(delegation = BaseFragment.Delegation.DelegationTarget.ACTIVITY, mandatory = true)
    var mapController: MapController? = null

    @BaseFragment.Delegation
    var hostListener: BaseFragment.FragmentCallback? = null

    /**
     * Controls the map interaction.
     */
    interface MapController {

        /**
         * Modifies whether the user is allowed to interact with the map or not.
         */
        fun setMapEnabled(enable: Boolean)

        /**
         * Requests the interaction instance
         */
        fun requestMapResult(listener: ResultListener<MapBoxFragment.MapInteraction>)

        fun hasMapSelection(): Boolean

        fun addMapListener(listener: MapFragment.MapFragmentListener)

        fun removeMapListener(listener: MapFragment.MapFragmentListener)

        fun setMapFullscreen(fullscreen: Boolean)

        fun resetMap()

        enum class LoadingState { IDLE, BUSY, ERROR }
    }

    /**
     * Handles the insets of the parent activity for the container instance and its children.
     */
    interface InsetsProvider {

        fun openNavigationDrawer()

        /**
         * Returns the current padding state for the container, or `null` if none should be applied.
         */
        fun update(): PaddingChange?
    }

    /**
     * Set by [markInsetsDirty] and reset in [onCreate].
     */
    private var insetsDirty = false

    var configurationChanged = false

    /**
     * Created in onCreate; any call to updateContainerViewPadding, onExpand or onCollapse before
     * that throws an uninitialized-property exception.
     */
    lateinit var handler: Handler

    open fun refreshToolbarState() {
        setupToolbarWithClickHandler(toolbar, false)
        updateContainerViewPadding()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Lets the recreated instance tell a configuration change apart from a restore after
        // process death.
        outState.putBoolean("state_changed_configuration", activity?.isChangingConfigurations ?: false)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Drops pending padding and panel work so nothing runs against a destroyed fragment.
        this.handler.removeCallbacksAndMessages(null)
    }

    /**
     * Posts an update of the container padding based on the state reported by [insetsProvider].
     * Only applies to the main container.
     *
     * @param animate Pass `true` to animate the transition, otherwise `false`.
     */
    @JvmOverloads
    fun updateContainerViewPadding(animate: Boolean = false) {
        if (isMainContainer()) {
            // Posted so the padding is applied after the current layout pass, and only when the
            // fragment sits in the main container.
            handler.post {
                applyContainerPadding(this, animate)
            }
        }
    }

    override fun onExpand() {
        // Panel callbacks may arrive during a transaction, so the child commit is deferred to the
        // next main-loop turn.
        handler.post {
            showContentFragment(this)
        }
    }

    override fun onCollapse() {
        handler.post {
            popContentFragment(this)
        }
    }

    open fun shouldShowToolbar() = true

    open fun getUiSpec(uiState: UiState<*, *>): UiSpec = UiSpec(showToolbar = shouldShowToolbar())

    fun clearMapSelection() = withMapInteraction { it.clearSelection() }

    /**
     * False while the view is missing or not yet attached to a ViewGroup.
     */
    fun isMainContainer(): Boolean {
        val parent: ViewParent? = view?.parent
        val parentView = if (parent is ViewGroup) {
            parent
        } else {
            null
        }

        return parentView?.id == R.id.main_fragment_container
    }

    open fun isNavigationBarViewItem(): Boolean {
        return navigationBarViewItem
    }

    open fun createSpeedDialOptions(uiState: PaddingChange): SpeedDialOptions {
        return SpeedDialOptions.defaultFor(activity)
    }

    /**
     * Handles the instruction to disable the map by using the given [MapController].
     *
     * Delegation is used to target the implementing parent.
     */
    open fun disableMapInteraction() {
        mapController?.setMapEnabled(false)
    }

    /**
     * Passes any incoming intent data to the fragment, in case there is any while initializing this
     * fragment instance.
     *
     * @param intentData the original intent data dispatched to the activity.
     */
    open fun consumeIntentData(intentData: Bundle): Boolean {
        // Default does not consume anything.
        return false
    }

    /**
     * Handles a toolbar menu item selected by the user.
     */
    open fun onMenuItemSelected(menuItem: MenuItem): Boolean {
        return Navigator.handleMenuItem(this, menuItem)
    }

    fun setToolbarWithMenu(toolbar: Toolbar?, @IdRes menuItemId: Int) {
        this.toolbar = toolbar

        ViewLayoutUtils.hideMenuItem(toolbar, menuItemId)
    }

    open fun setToolbarTitle2(title: String?) {
        this.title = title
        this.toolbar?.title = title

        // Stored in the arguments so the title survives recreation and is read again by
        // getModuleTitle in onCreate.
        this.arguments?.putString("module_title", title)
    }

    open fun setToolbarSubtitle2(subtitle: String?) {
        this.toolbar?.subtitle = subtitle
    }

    open fun hasToolbar(): Boolean {
        return toolbar != null
    }

    open fun onContentReady() {}

    /**
     * The view parameter is not used; only the flag is set.
     */
    fun markInsetsDirty(view: View?) {
        this.insetsDirty = true
    }

    /**
     * Sets up [toolbar] with the module title and, optionally, the default menu item click handler.
     */
    fun setupToolbarWithClickHandler(
        toolbar: Toolbar?,
        createDefaultMenuItemClickHandler: Boolean = true
    ) {
        // Remembered so refreshToolbarState can set the toolbar up again after each back stack
        // change.
        this.toolbar = toolbar

        if (createDefaultMenuItemClickHandler) {
            // The handler goes through the companion so subclasses overriding onMenuItemSelected
            // are honoured.
            ViewLayoutUtils.setupToolbar(this, toolbar, title) {
                onToolbarMenuItemSelected(this@MapContainerFragment, it)
            }
        } else {
            ViewLayoutUtils.setupToolbar(this, toolbar, title)
        }
    }

    fun setupToolbar(toolbar: Toolbar?) {
        setupToolbarWithClickHandler(toolbar)
        // The module's own menu, given in its arguments, goes on the toolbar it sets up.
        val menuId = arguments?.getInt("module_toolbar_menu_id", 0) ?: 0
        if (menuId != 0 && toolbar != null && toolbar.menu.size() == 0) {
            toolbar.inflateMenu(menuId)
        }
    }

    fun setToolbarWithMenuCompat(toolbar: Toolbar?, @IdRes menuItemId: Int) {
        this.toolbar = toolbar

        ViewLayoutUtils.showMenuItem(toolbar, menuItemId)
    }

    open fun handleNavigationBack() {
        hideKeyboard()

        // Only the main container touches activity-wide state: navigation bar roots open the
        // navigation drawer, other modules clear the back stack.
        if (this.isMainContainer()) {
            if (isNavigationBarViewItem()) {
                insetsProvider?.openNavigationDrawer()
            } else {
                delegate?.clearBackStack()
            }
        }

        // Give access to onFragmentReady for each container fragment. This means nested containers
        // can listen to selected navigation events/items in the back stack.
        hostListener?.onFragmentReady(this)
    }

    override fun onFragmentReady(fragment: BaseFragment) {
        // popBackStack throws once the state has been saved, so the call is skipped then.
        if (!canExecuteTransaction()) return
        // Pop the inner back stack.
        childFragmentManager.popBackStack()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.handler = Handler(Looper.getMainLooper())
        this.configurationChanged = savedInstanceState?.getBoolean("state_changed_configuration", false)
            ?: false
        this.navigationBarViewItem = this.arguments?.getBoolean("module_is_navigation_bar_view_item", false)
            ?: false
        this.title = ViewLayoutUtils.getModuleTitle(this)
        this.insetsDirty = false

        // Every child back stack change resets the toolbar and padding, for example after the
        // speed dial is added or popped.
        childFragmentManager.addOnBackStackChangedListener {
            handleBackStackChange(this)
        }
    }

    override fun onResume() {
        super.onResume()

        // The intent data is removed only when consumed, so an unconsumed bundle is offered again
        // on every resume.
        arguments?.getBundle("intent_data")?.let {
            if (consumeIntentData(it)) {
                arguments?.remove("intent_data")
            }
        }

        updateContainerViewPadding()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        ViewLayoutUtils.makeAccessibilityFriendly(view.findViewById<AppBarLayout>(R.id.app_bar))

        // Only the main container fits system windows; insets are requested again only when the
        // flag actually changes.
        if (view.fitsSystemWindows != isMainContainer()) {
            view.fitsSystemWindows = isMainContainer()
            view.requestApplyInsets()
        }
    }

    /**
     * Requests the map result from [mapController] and emits it to the given [listener] if this
     * fragment can still execute transactions.
     */
    fun withMapInteraction(listener: ResultListener<MapBoxFragment.MapInteraction>) {
        if (!canExecuteTransaction()) return
        // The result may arrive later, so delivery checks the fragment state once more.
        mapController?.requestMapResult { mapResult ->
            deliverMapResult(
                this,
                listener,
                mapResult
            )
        }
    }

    companion object {

        private fun deliverMapResult(
            fragment: MapContainerFragment,
            listener: ResultListener<MapBoxFragment.MapInteraction>,
            mapResult: MapBoxFragment.MapInteraction,
        ) {
            if (!fragment.canExecuteTransaction()) return
            listener.onResult(mapResult)
        }

        @JvmStatic
        protected fun handleBackStackChange(fragment: MapContainerFragment) {
            fragment.refreshToolbarState()
        }

        /**
         * Adds a [SpeedDialFragment] to the child back stack if the fragment is resumed.
         */
        private fun showContentFragment(fragment: MapContainerFragment) {
            if (!fragment.canExecuteTransaction()) return
            // Panel events on a paused fragment are dropped rather than queued.
            if (!fragment.isResumed) return

            fragment.childFragmentManager.commit {
                // Added without a container, so the speed dial fragment contributes no view to
                // this layout.
                add(SpeedDialFragment(), null)
                addToBackStack(null)
            }
        }

        /**
         * Pops the child back stack if the fragment is resumed.
         */
        private fun popContentFragment(fragment: MapContainerFragment) {
            if (!fragment.canExecuteTransaction()) return
            if (!fragment.isResumed) return

            fragment.childFragmentManager.popBackStack()
        }

        @JvmStatic
        protected fun onToolbarMenuItemSelected(
            fragment: MapContainerFragment,
            item: MenuItem,
        ): Boolean {
            return fragment.onMenuItemSelected(item)
        }

        private fun applyContainerPadding(fragment: MapContainerFragment, animate: Boolean) {
            fragment.insetsProvider?.let { insetsProvider ->
                val change = insetsProvider.update()

                // A null change leaves the current padding untouched instead of resetting it.
                if (change != null) {
                    // Nothing to do once the view or the activity is gone.
                    val view: View = fragment.view ?: return
                    val activity: FragmentActivity = fragment.activity ?: return

                    // Resolve the padding values once.
                    val containerPaddings = if (change.speedDialShown) {
                        // If the panel is visible we want to have additional space on the bottom or on the right depending
                        // on the current orientation.
                        if (ViewLayoutUtils.isActivityLandscape(activity)) {
                            // Order is left, top, right, bottom: landscape reserves the panel
                            // space on the right, portrait on the bottom, e.g. a padding of 120
                            // gives (0,0,120,0) or (0,0,0,120).
                            intArrayOf(0, 0, change.containerPaddingBottom, 0)
                        } else {
                            intArrayOf(0, 0, 0, change.containerPaddingBottom)
                        }
                    } else {
                        // Without the speed dial every side is reset to zero.
                        intArrayOf(0, 0, 0, 0)
                    }

                    if (animate) {
                        MapPadding.animatePadding(
                            view,
                            containerPaddings[0],
                            containerPaddings[1],
                            containerPaddings[2],
                            containerPaddings[3]
                        )
                    } else view.setPadding(
                        containerPaddings[0],
                        containerPaddings[1],
                        containerPaddings[2],
                        containerPaddings[3]
                    )
                }
            }
        }
    }
}
