/*
 * Hosts one content fragment that shows the project's privacy portal page, while fulfilling the
 * map controller, insets provider and host delegate contracts that such fragments expect. onCreate
 * inflates the layout and then calls init, which either adopts a fragment the fragment manager
 * restored or adds a new WebViewFragment2. contentFragment holds that fragment and is what
 * getParentDelegate hands back. There is no map here, so the map and menu callbacks do nothing or
 * answer false, and any request to pop, clear or return to root finishes the activity.
 */
package com.zendelix.showcase

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.core.util.Pair
import com.zendelix.gozo.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.modules.ProjectModuleX
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.MapContainerFragment
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.map.MapFragment
import dialog.BaseDialogFragment
import app.fragments.WebViewFragment2
import app.menu.ActionModel
import app.menu.PaddingChange

class HealthConnectPrivacyActivity : AppCompatActivity(), MapContainerFragment.MapController,
        MapContainerFragment.InsetsProvider, BaseFragment.HostDelegate
{

    // @JvmField exposes this as a plain public field to Java; it stays null until init runs.
    @JvmField
    var contentFragment : MapContainerFragment? = null
    override fun getParentDelegate() : MapContainerFragment? = contentFragment

    override fun openNavigationDrawer()
    {
    }

    override fun canNavigateBack() : Boolean = false

    override fun handleFeature(menuItemType : ActionModel?) : Boolean = false

    override fun handleFeatureWithIntent(menuItemType : ActionModel?, intent : Intent?) : Boolean = false

    override fun canHandleFeature(menuItemType : ActionModel?) : Boolean = false

    override fun isMenuItemSelected(feature : ActionModel?) : Boolean = false

    override fun setMapEnabled(enable: Boolean)
    {
    }

    override fun setMapFullscreen(value: Boolean)
    {
    }

    override fun addMapListener(listener: MapFragment.MapFragmentListener)
    {
    }

    override fun removeMapListener(listener: MapFragment.MapFragmentListener)
    {
    }

    override fun resetMap()
    {
    }

    override fun requestMapResult(callback: ResultListener<MapBoxFragment.MapInteraction>)
    {
    }

    override fun hasMapSelection() : Boolean = false

    override fun startActivityWithTransition(fragment: MapContainerFragment?, backStackTag: String?, intent: Intent?, sharedElements: MutableList<Pair<View, String>>?)
    {

    }

    override fun startActivityWithSharedElements(fragment: MapContainerFragment?, intent: Intent?, sharedElements: MutableList<Pair<View, String>>?)
    {

    }

    override fun openFragmentWithTransitions(fragment: MapContainerFragment?, sharedElements: MutableList<Pair<View, String>>?)
    {

    }

    override fun popBackStackTo(backStackTag : String?)
    {
        // With only one screen, popping to any tag, null included, ends the activity.
        finish()
    }

    // Answers true for any item without acting on it, unlike handleFeature and
    // handleFeatureWithIntentNow, which answer false.
    override fun handleFeatureNow(menuItemType : ActionModel?) : Boolean = true

    override fun handleFeatureWithIntentNow(menuItemType : ActionModel?, intent : Intent?) : Boolean = false

    override fun showDialogFragment(fragment : BaseDialogFragment?, tag : String?)
    {
    }

    override fun dismissDialogs()
    {
    }

    override fun createMenu(callback : ActionMode.Callback) : ActionMode?
    {
        // The returned ActionMode comes from AppCompat's support action bar and may be null when
        // the mode is not started.
        return startSupportActionMode(callback)
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        val page = ProjectModuleX.PortalPage.IMPRINT
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_health_connect_privacy_policy)
        init()
    }

    /**
     * Shows the privacy portal page in the content fragment
     */
    fun init()
    {
        // After a configuration change or process recreation, the fragment manager has already
        // restored the fragment, and reusing it keeps a second copy from being stacked in the
        // container. A fragment of another type makes the as? cast yield null, and in that case a
        // new one is added.
        val restored = supportFragmentManager.findFragmentById(R.id.main_fragment_container) as? MapContainerFragment
        if (restored != null)
        {
            contentFragment = restored
            return
        }

        // The URL is built from the project's portal configuration for the PRIVACY page on first
        // creation.
        val url = OAX(this).projectX().portalPageUrl(ProjectModuleX.PortalPage.PRIVACY)
        val fragment = WebViewFragment2.createInstance(url)
        contentFragment = fragment

        // The fragment is added only when the fragment manager holds no restored instance.
        supportFragmentManager.beginTransaction()
                .setReorderingAllowed(true)
                .add(R.id.main_fragment_container, fragment)
                .commit()
    }

    override fun clearBackStack()
    {
        finish()
    }

    override fun popToRoot()
    {
        finish()
    }

    override fun update(): PaddingChange {
        // Returns a PaddingChange from an empty builder, with no fields set.
        return PaddingChange.builder().build()
    }

}
