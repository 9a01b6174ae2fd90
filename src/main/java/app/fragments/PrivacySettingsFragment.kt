/*
 * Shows the privacy zones screen as a child fragment under a toolbar, using the same
 * find-or-create approach as the language settings screen. Unlike that screen, it adds the child
 * only when a transaction can be executed.
 */
package app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import app.binding.LayoutHolder
import app.settings.PrivacyZonesFragment
import com.zendelix.gozo.R
import com.zendelix.showcase.framework.MapContainerFragment
import app.extensions.canExecuteTransaction

class PrivacySettingsFragment : MapContainerFragment() {

    private var privacyFragment: PrivacyZonesFragment? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(
            R.layout.fragment_edit_user_privacy_settings_module,
            inflater,
            container
        )

        setupToolbar(holder.findView(R.id.toolbar) as Toolbar?)

        // This lookup finds a child that the fragment manager kept across recreation, so a second
        // one is not added.
        privacyFragment = childFragmentManager.findFragmentById(R.id.fragment_container) as PrivacyZonesFragment?

        if (this.canExecuteTransaction() && privacyFragment == null) {
            val myPrivacyFragment = PrivacyZonesFragment.newInstance("privacy", false)
            childFragmentManager.beginTransaction()
                .add(R.id.fragment_container, myPrivacyFragment)
                .commit()
            this.privacyFragment = myPrivacyFragment
        }

        val view = holder.view
        markInsetsDirty(view)

        return view
    }


    companion object {
        @JvmStatic
        fun newInstance(): PrivacySettingsFragment {
            return PrivacySettingsFragment().apply {
                val args = Bundle()
                args.putInt("module_title_id", R.string.community_privacy)

                arguments = args
            }
        }
    }
}
