/*
 * Builds the reachability settings page. It has a toolbar and a hint that sends a dismiss action
 * for the reachability target when tapped. A "powered by" line turns its trailing provider name
 * into a link. A switch is bound to ReachabilityPreferences. Switch changes are accepted only
 * while reachability map data has a value. Without that data, turning the switch on is refused
 * with a toast and reverted. newInstance supplies a title resource id in the arguments.
 */
package app.fragments

import android.app.Application
import android.os.Bundle
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import app.action2.ActionRequest
import app.binding.LayoutHolder
import app.duration.ResourceTextBuilder
import app.live.MapContentLiveData
import app.menu.Navigator
import app.shell.ReachabilityPreferences
import com.google.android.material.switchmaterial.SwitchMaterial
import com.zendelix.gozo.R
import com.zendelix.showcase.Analytics2
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.framework.MapContainerFragment

/**
 * [Fragment] for the [Analytics2.Feature2.REACHABILITY] page.
 */
public class ReachabilityFragment public constructor() : MapContainerFragment() {

    // --- Lifecycle methods ---
    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)
        if (savedState == null) {
            // The analytics page event is sent only on first creation, not after restoration from
            // saved state.
            Analytics2.page(Analytics2.Feature2.REACHABILITY)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val holder = LayoutHolder.inflate(R.layout.fragment_reachability_module, inflater, container)

        // Toolbar
        setupToolbar(holder.findView<Toolbar>(R.id.toolbar))
        hintView = holder.findView(R.id.reachability_hint)
        if (hintView != null) {
            hintView?.setOnClickListener {
                Navigator.performAction(
                    this,
                    ActionRequest.Config(Navigator.NavigationTarget.REACHABILITY, ActionRequest.Action.DISMISS)
                )
            }
        }
        val powerByView: TextView? = holder.findView(R.id.powered_by_traveltime)
        // The strings are read through context, which is null when the fragment is detached; then
        // the powered-by line keeps whatever the layout gives it.
        if (context?.getString(R.string.poweredBy) != null) {
            val travelTimeString: String? = context?.getString(R.string.traveltime)

            if (travelTimeString != null) {
                val result: String = ResourceTextBuilder.createWithResource(requireContext(), R.string.poweredBy).withValue(travelTimeString).getText()
                val spannableString = SpannableString(result)
                // The span covers the last travelTimeString.length characters, so the name must
                // end the formatted text. Example: a 20-character result with a 10-character name
                // links characters 10 to 20.
                spannableString.setSpan(object : ClickableSpan() {
                    override fun onClick(textView: View) {
                        val intent =
                            IntentFactory.createIfResolvableFromUrl(context, "https://docs.traveltime.com/api/overview/introduction")
                        // A null intent makes the tap do nothing.
                        if (intent != null) {
                            startActivity(intent)
                        }
                    }
                }, result.length - travelTimeString.length, result.length, 0)
                if (powerByView != null) {
                    powerByView.text = spannableString
                }
                if (powerByView != null) {
                    // LinkMovementMethod is what routes taps on the text to the ClickableSpan.
                    powerByView.movementMethod = LinkMovementMethod.getInstance()
                }
            }
        }

        activeSwitch = holder.findView(R.id.reachability_active)
        if (activeSwitch != null) {
            // The stored value is applied before the listener is attached, so the initial state
            // does not run onActiveSwitchChanged.
            activeSwitch?.isChecked = ReachabilityPreferences(requireContext()).isEnabled
        }
        activeSwitch?.setOnCheckedChangeListener { _, isChecked -> onActiveSwitchChanged(isChecked) }

        markInsetsDirty(holder.findView(R.id.fragment_container))

        return holder.view
    }

    // --------------------------------------------------------------------------------------------------------------
    // Private
    // --------------------------------------------------------------------------------------------------------------
    private var hintView: TextView? = null

    private var activeSwitch: SwitchMaterial? = null

    // Listeners & callbacks
    private fun onActiveSwitchChanged(checked: Boolean) {
        // The toggle is accepted and persisted when reachability data is available; otherwise
        // turning it on shows an error and reverts the switch to off, while turning it off is saved.
        if (MapContentLiveData
                .getInstance(requireContext().applicationContext as Application)
                .reachabilityLiveData.hasValue()
        ) {
            // Assigning the same value does not notify the listener again, because the switch
            // reports only actual changes.
            activeSwitch?.isChecked = checked
            ReachabilityPreferences(requireContext()).isEnabled = checked
        } else if (checked) {
            Toast.makeText(requireContext(), getString(R.string.reachability_error_general), Toast.LENGTH_SHORT)
                .show()
            // Setting isChecked re-enters this listener with false, which stores the disabled
            // state and does nothing further.
            activeSwitch?.isChecked = false
        } else {
            ReachabilityPreferences(requireContext()).isEnabled = false
        }
    }

    public companion object {
        @JvmStatic
        public fun newInstance(): ReachabilityFragment {
            return ReachabilityFragment().apply {
                arguments = Bundle().apply {
                    // The arguments carry the title string resource under the "module_title_id"
                    // key.
                    putInt("module_title_id", R.string.reachability)
                }
            }
        }
    }
}
