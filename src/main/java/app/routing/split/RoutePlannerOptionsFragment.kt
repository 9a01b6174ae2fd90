/*
 * Shows three switches that mirror three flags of a RoutePlannerSettings object and write each
 * toggle back to it. The settings object is built in onCreate and read in onCreateView, which sets
 * each switch from its flag and then registers this fragment as its listener. onCheckedChanged
 * then works out which switch fired and sets the matching flag. An info icon navigates to the
 * routing options target.
 */
package app.routing.split

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.materialswitch.MaterialSwitch
import com.zendelix.gozo.R
import com.zendelix.showcase.framework.MapContainerFragment
import app.action2.ActionRequest
import app.binding.LayoutHolder
import app.menu.Navigator
import app.settings.RoutePlannerSettings
import kotlin.jvm.JvmStatic

class RoutePlannerOptionsFragment : MapContainerFragment(), CompoundButton.OnCheckedChangeListener {
    private lateinit var routePlannerSettings: RoutePlannerSettings
    /**
     * Assigned only in onCreateView; until then all three are null, so onCheckedChanged matches
     * none of them.
     */
    private var ignoreClosuresSwitch: MaterialSwitch? = null
    private var ferriesSwitch: MaterialSwitch? = null
    private var liftsSwitch: MaterialSwitch? = null
    private var infoIcon: ImageView? = null
    /**
     * Matches the switch by reference against the stored fields; a button equal to none of them
     * changes nothing.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (buttonView == ignoreClosuresSwitch) {
            routePlannerSettings.isIgnoreClosures=isChecked

        } else if (buttonView == ferriesSwitch) {
            routePlannerSettings.isIncludeFerries=isChecked

        } else if (buttonView == liftsSwitch) {
            routePlannerSettings.isIncludeLifts=isChecked

        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val context = requireContext()
        // Built here because requireContext throws before the fragment is attached; the lateinit
        // field must be set before onCreateView reads it, which onCreate running first provides.
        routePlannerSettings = RoutePlannerSettings(context)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_tour_planner_options,
                                                 inflater,
                                                 container)
        val toolbar: Toolbar = holder.findView(R.id.toolbar)
        setupToolbar(toolbar)
        toolbar.setTitle(getString(R.string.routeplanner_routingoptions_title))
        ignoreClosuresSwitch = holder.findView(R.id.switch_ignore_closures)
        // The checked state is set before the listener is attached, so this initial sync does not
        // call onCheckedChanged and write the same value straight back.
        ignoreClosuresSwitch?.setChecked(routePlannerSettings.isIgnoreClosures)
        ignoreClosuresSwitch?.setOnCheckedChangeListener(this)
        ferriesSwitch = holder.findView(R.id.switch_include_ferries)
        ferriesSwitch?.setChecked(routePlannerSettings.isIncludeFerries)
        ferriesSwitch?.setOnCheckedChangeListener(this)
        liftsSwitch = holder.findView(R.id.switch_include_lifts)
        liftsSwitch?.setChecked(routePlannerSettings.isIncludeLifts)
        liftsSwitch?.setOnCheckedChangeListener(this)
        infoIcon = holder.findView(R.id.info_icon)
        // The clicked view is not used; every click requests the same ROUTING_OPTIONS target
        // through Navigator.
        infoIcon?.setOnClickListener(View.OnClickListener { v: View? ->
            Navigator.navigate(this,
                    ActionRequest.Config(Navigator.NavigationTarget.ROUTING_OPTIONS))
        })
        val layout = holder.view
        this.markInsetsDirty(layout)
        return layout
    }

    companion object {
        @JvmStatic
        fun newInstance(): RoutePlannerOptionsFragment {
            return RoutePlannerOptionsFragment()
        }
    }
}
