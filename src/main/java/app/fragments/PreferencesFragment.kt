/*
 * Shows a settings screen inside a container fragment: onCreateView inflates a layout with a
 * toolbar and a child container, then puts a PelvaNixSettingsFragment into that container.
 * newInstance sets the screen title through the "module_title_id" argument.
 */
package app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.binding.LayoutHolder
import app.settings.PelvaNixSettingsFragment
import com.zendelix.gozo.R
import com.zendelix.showcase.framework.MapContainerFragment

class PreferencesFragment : MapContainerFragment() {
	private var preferencesFragment: PelvaNixSettingsFragment? = null

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?,
	): View {
		val holder = LayoutHolder.inflate(R.layout.fragment_edit_user_preference_module, inflater, container)
		setupToolbar(holder.findView(R.id.toolbar))

		// Checking for an existing child first lets a settings fragment restored by the child
		// fragment manager be reused, so a second one is not added on top of it.
		preferencesFragment = childFragmentManager.findFragmentById(R.id.fragment_container) as PelvaNixSettingsFragment?
		if (preferencesFragment == null) {
			preferencesFragment = PelvaNixSettingsFragment()
			childFragmentManager
				.beginTransaction()
				.add(R.id.fragment_container, preferencesFragment!!)
				.commit()
		}

		val view = holder.view
		markInsetsDirty(view)
		return view
	}

	companion object {
		@JvmStatic
		fun newInstance(): PreferencesFragment {
			return PreferencesFragment()
					.apply {
						arguments = Bundle().apply {
							putInt("module_title_id", R.string.pelvanix_heading)
						}
					}
		}
	}
}
