/*
 * Extends a map search list with two switches in the app bar that turn the my-map and
 * recent-tracks flags of the shared MapContentLiveData on and off. newInstance builds the list
 * arguments from a my-map repository query, an empty-list message and the selection and delete
 * menus. Each switch change goes through UserAccessGate.whenMyMapAllowed. When it is allowed, the
 * matching flag is written; otherwise, if upgrades are active, the user is sent to the my-map
 * target and both switches are reset to off.
 */
package app.evlanor

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.materialswitch.MaterialSwitch
import com.zendelix.gozo.R
import com.zendelix.sdk.api.sync.query.MyMapRepositoryQuery
import com.zendelix.showcase.Analytics2
import app.access.UserAccessGate
import app.action2.ActionRequest
import app.binding.LayoutHolder
import app.fragments.MapListDestination
import app.fragments.MapSearchFragment
import app.gallery2.SnippetListFragment
import app.list.EmptyViewConfiguration
import app.live.MapContentLiveData
import app.menu.Navigator
import app.support.PurchaseSettings
import app.ui.fragments.Logger2

/**
 * The list used for the my map items.
 */
class MyMapFragment() : MapSearchFragment(), SnippetListFragment.OnItemClickListener, SnippetListFragment.DataLoadedListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Both switches are compared by identity in handleSwitchChange to pick which flag to write.
     */
    private var offlineSwitch: MaterialSwitch? = null
    private var recentTracksSwitch: MaterialSwitch? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // In preview mode, opening the feature is not tracked.
        if (!isPreviewMode) {
            Analytics2.trackFeatureOpened(Analytics2.Feature2.MY_MAP)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = super.onCreateView(inflater, container, savedInstanceState)
        // The extra switch layout is inflated separately and added into the base view's
        // app_bar_start container, if that container is found.
        val holder = LayoutHolder.inflate(R.layout.my_map_additional_switches, inflater, container)
        val appBarStartLayout: ViewGroup? = rootView?.findViewById<AppBarLayout>(R.id.app_bar_start)
        appBarStartLayout?.addView(holder.view)

        offlineSwitch = holder.findView(R.id.offline_mode_active) as MaterialSwitch?
        offlineSwitch?.isChecked = activity?.application?.let {
            MapContentLiveData.getInstance(it).myMapEnabled
        } ?: false
        offlineSwitch?.setOnCheckedChangeListener(this)


        recentTracksSwitch = holder.findView(R.id.switch_recent_tracks) as MaterialSwitch?
        recentTracksSwitch?.isChecked = activity?.application?.let {
                    MapContentLiveData.getInstance(it).recentTracksEnabled
        }  ?: false
        recentTracksSwitch?.setOnCheckedChangeListener(this)

        return rootView
    }

    /**
     * Both switches share this listener. The access result may come back later through the
     * callback, and it is then handed to handleSwitchChange together with the switch that changed.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        UserAccessGate.whenMyMapAllowed(this) { granted ->
            handleSwitchChange(this, buttonView, isChecked, granted)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(context: Context): MyMapFragment {

            val snippetListFragmentBuilder = SnippetListFragment.newBuilder()
                    .setRepositoryQuery(MyMapRepositoryQuery.builder().build())
                    .setEmptyViewConfiguration(EmptyViewConfiguration.builder()
                            .message(context.getString(R.string.empty_list)).build()
                    )
                    .setActionMenus(R.menu.select_all_menu, R.menu.delete_menu)

            val bundle = MapListDestination.createArguments(
                    context.getString(R.string.myMap),
                    true,
                    0,
                    arrayOf(MapListDestination.ViewType.LIST),
                    snippetListFragmentBuilder
            )
            // The fragment keeps the bundle as its arguments.
            return MyMapFragment().apply {
                arguments = bundle
            }
        }

        /**
         * It takes the fragment explicitly because it lives in the companion and not in the
         * instance.
         */
        private fun handleSwitchChange(
                fragment: MyMapFragment,
                button: CompoundButton,
                isChecked: Boolean,
                allowed: Boolean
        ) {
            if (allowed) {
                // Without an activity, nothing is written.
                fragment.activity?.application?.let {
                    if (button == fragment.offlineSwitch) {
                        MapContentLiveData.getInstance(it).myMapEnabled = isChecked

                    } else if (button == fragment.recentTracksSwitch) {
                        MapContentLiveData.getInstance(it).recentTracksEnabled = isChecked
                    }
                }
            } else  {
                val context = fragment.requireContext()
                // Both switches are turned off even if only one changed. Each listener is detached
                // while the switch is reset, so setting false does not call onCheckedChanged and
                // repeat the access check.
                if (PurchaseSettings.isProAccountUpgradesActive(context)) {
                    Navigator.navigate(
                            fragment,
                            ActionRequest.Config(
                                    Navigator.NavigationTarget.MY_MAP,
                            )
                    )
                    fragment.offlineSwitch?.setOnCheckedChangeListener(null)
                    fragment.offlineSwitch?.isChecked = false
                    fragment.offlineSwitch?.setOnCheckedChangeListener(fragment)
                    fragment.recentTracksSwitch?.setOnCheckedChangeListener(null)
                    fragment.recentTracksSwitch?.isChecked = false
                    fragment.recentTracksSwitch?.setOnCheckedChangeListener(fragment)
                } else {
                    // In this case only a log entry is written. The switch keeps its new checked
                    // state and no flag is stored.
                    Logger2.log(MyMapFragment::class.java.name, "Users should not have the UI option to download items, please check this!")
                }
            }
        }
    }
}
