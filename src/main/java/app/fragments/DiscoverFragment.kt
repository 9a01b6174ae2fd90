/*
 * Hosts a home page and a community page as two tagged child fragments in one container and
 * switches between them with two tabs by showing one and hiding the other. onCreateView must run
 * first: it finds or adds the child fragments, fills the fields that showFragmentForTag reads,
 * builds the tabs, and picks the starting tab. The starting tab comes from saved state, then
 * arguments, and otherwise a default chosen once user presence is known. The community page is
 * shown only while a user is present; otherwise the home tab is reselected and a login is
 * requested.
 */
package app.fragments

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import app.access.UserAccessGate
import app.binding.LayoutHolder
import app.extensions.canExecuteTransaction
import androidx.core.view.children
import app.menu.ActionModel
import app.menu.Navigator
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.zendelix.gozo.R
import com.zendelix.showcase.Analytics2
import com.zendelix.showcase.framework.MapContainerFragment
import com.zendelix.showcase.framework.ViewLayoutUtils
import discover.DiscoverCommunityFragment
import discover.DiscoverPageFragment
import app.resources2.IconResolver

/**
 * Displays a [DiscoverPageFragment] or [DiscoverCommunityFragment].
 */
public class DiscoverFragment public constructor() : MapContainerFragment() {
    // --- Lifecycle methods ---
    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)
        if (savedState == null) {
            // The page event is sent only on first creation, not when the fragment is recreated
            // from saved state.
            Analytics2.page(Analytics2.Feature2.DISCOVER)
        }
    }

    override fun shouldShowToolbar(): Boolean = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val holder = LayoutHolder.inflate(R.layout.fragment_discover_page_module, inflater, container)

        appBarLayout = holder.findView(R.id.app_bar)

        // Toolbar
        val toolbar: Toolbar = holder.findView(R.id.toolbar)
        setupToolbar(toolbar)

        // A zero result is treated as "no override logo", and the toolbar keeps its normal title.
        val overrideLogoRes: Int = IconResolver.getId(
            requireContext(),
            "discover__header_logo",
            "drawable"
        )
        if (overrideLogoRes != 0) {
            // The title is cleared so it does not appear next to the centered logo.
            toolbar.title = ""
            val imageview: ImageView = ImageView(context)
            imageview.setImageResource(overrideLogoRes)
            imageview.adjustViewBounds = true

            toolbar.addView(
                imageview,
                Toolbar.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER)
            )
        }

        // Looking up by tag first reuses a child fragment that the fragment manager restored, so
        // no second copy is added to the container.
        discoverFragment = childFragmentManager.findFragmentByTag(DISCOVER_TAG) as? DiscoverPageFragment

        // When no transaction can run, the field stays null, and showFragmentForTag then does
        // nothing until a later onCreateView adds the fragment.
        if (discoverFragment == null && this.canExecuteTransaction()) {
            discoverFragment = DiscoverPageFragment()
            childFragmentManager.beginTransaction()
                .add(R.id.fragment_container, discoverFragment!!, DISCOVER_TAG)
                .commit()
        }

        communityFragment = childFragmentManager.findFragmentByTag(COMMUNITY_TAG) as? DiscoverCommunityFragment

        if (communityFragment == null && this.canExecuteTransaction()) {
            communityFragment = DiscoverCommunityFragment()
            childFragmentManager.beginTransaction()
                .add(R.id.fragment_container, communityFragment!!, COMMUNITY_TAG)
                .commit()
        }

        tabLayout = holder.findView(R.id.tab_layout)

        // Tab tags are the fragment tags that showFragmentForTag compares against, and the order
        // fixes the indices: home is 0 and community is 1.
        tabLayout?.newTab()?.setText(R.string.home)?.setTag(DISCOVER_TAG)?.also {
            tabLayout?.addTab(it)
        }

        tabLayout?.newTab()?.setText(R.string.community)?.setTag(COMMUNITY_TAG)?.also {
            tabLayout?.addTab(it)
        }

        tabLayout?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                showFragmentForTag(tab.tag)

                // The stored index is kept for onSaveInstanceState; it is left unchanged when
                // tabLayout is null.
                currentTabIndex = tabLayout?.selectedTabPosition ?: currentTabIndex
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            // Reselection also applies visibility, so selecting the tab that is already selected
            // still shows its fragment.
            override fun onTabReselected(tab: TabLayout.Tab) {
                showFragmentForTag(tab.tag)
            }
        })

        // Resolved only while null. A view recreated on the same instance keeps the last tab.
        // Example: saved state without the key gives -1, which takeIf turns into null, so the
        // arguments are read; if they also lack the key, the result is -1, meaning "no choice
        // yet".
        if (currentTabIndex == null) {
            currentTabIndex = savedInstanceState?.getInt(STATE_TAB_INDEX, -1)?.takeIf { it >= 0 }
                ?: arguments?.getInt(STATE_TAB_INDEX, -1) ?: -1
        }

        UserAccessGate.whenUserPresent(
            this
        ) { userAvailable: Boolean ->

            if (currentTabIndex == -1) {
                // Example: with the flag true and a user present the index becomes 1 (community);
                // with either one false it becomes 0 (home).
                currentTabIndex = if (resources.getBoolean(R.bool.discover__default_to_community_tab)
                    && userAvailable
                ) {
                    1
                } else {
                    0
                }
            }

            tabLayout?.getTabAt(currentTabIndex ?: 0)?.select()
        }

        markInsetsDirty(holder.view)

        return holder.view
    }

    override fun onSaveInstanceState(bundle: Bundle) {
        // A null index is saved as -1, which the restore path treats as absent, so it falls
        // through to the arguments.
        bundle.putInt(STATE_TAB_INDEX, currentTabIndex ?: -1)
        super.onSaveInstanceState(bundle)
    }

    // --------------------------------------------------------------------------------------------------------------
    // Private
    // --------------------------------------------------------------------------------------------------------------
    private var discoverFragment: DiscoverPageFragment? = null

    private var communityFragment: DiscoverCommunityFragment? = null

    private var appBarLayout: AppBarLayout? = null

    private var tabLayout: TabLayout? = null

    /**
     * Null means not yet resolved; -1 means resolved, with the default waiting for the
     * user-presence check.
     */
    private var currentTabIndex: Int? = null

    // Helper
    private fun showFragmentForTag(tag: Any?) {
        if (!this.canExecuteTransaction()) return
        // Without the home fragment there is nothing to fall back to, so the call returns.
        val discoverFragment: DiscoverPageFragment = this.discoverFragment ?: return // Get "discover_page_fragment"
        val communityFragment: DiscoverCommunityFragment? =
            this.communityFragment // Get "community_fragment"

        // Any other tag, including null, is treated as a request for the community page, but only
        // when that fragment exists.
        if (tag == DISCOVER_TAG || communityFragment == null) {
            // Always show the home fragment and hide the community fragment if there is one
            val transaction = childFragmentManager.beginTransaction()
            transaction.show(discoverFragment)
            if (communityFragment != null) {
                transaction.hide(communityFragment)
            }
            transaction.commit()
            configureAppBarChildren()
        } else {
            // User presence is checked at the moment of switching, so a logged-out user never sees
            // the community page.
            UserAccessGate.whenUserPresent(
                this
            ) { userAvailable: Boolean ->
                if (userAvailable) {
                    // Show community fragment if user is present
                    childFragmentManager.beginTransaction()
                        .show(communityFragment)
                        .hide(discoverFragment)
                        .commit()
                    configureAppBarChildren()
                } else {
                    // Switch tab selection back to "discover_page_fragment"
                    tabLayout?.getTabAt(0)?.select()
                    Navigator.requestLogin(this@DiscoverFragment, target = ActionModel.DISCOVER_PAGE)
                }
            }
        }
    }

    /**
     * Each direct child of the app bar gets the scroll, snap and enter-always flags, so it scrolls
     * away with the content, reappears on any downward scroll and never stays half-shown.
     */
    private fun configureAppBarChildren() {
        appBarLayout?.let { it.children }?.forEach { child ->
            ViewLayoutUtils.setScrollFlags(child, AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP or AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS)
        }
    }

    public companion object {
        // Properties
        private const val DISCOVER_TAG: String = "discover_page_fragment"
        private const val COMMUNITY_TAG: String = "community_fragment"

        /**
         * The same key is read from saved state and from fragment arguments.
         */
        private const val STATE_TAB_INDEX: String = "current_tab_index"
    }
}
