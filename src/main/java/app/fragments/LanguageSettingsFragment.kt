/*
 * Hosts the language and region settings screen as a child fragment inside a toolbar layout. It
 * creates that child only when the container does not already hold one.
 */
package app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import app.binding.LayoutHolder
import app.settings.AccountGeneralSettingsFragment
import com.zendelix.gozo.R
import com.zendelix.showcase.framework.MapContainerFragment

class LanguageSettingsFragment : MapContainerFragment() {

    /**
     * Holds the child fragment that onCreateView found or created. It stays null until
     * onCreateView has run.
     */
    private var languageFragment: AccountGeneralSettingsFragment? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(
            R.layout.fragment_edit_user_preference_module,
            inflater,
            container
        )

        setupToolbar(holder.findView(R.id.toolbar) as Toolbar?)

        // After recreation the child fragment manager may already hold the settings fragment in
        // the container. Reusing that fragment keeps a second copy from being stacked on top of
        // it.
        languageFragment = childFragmentManager.findFragmentById(R.id.fragment_container) as AccountGeneralSettingsFragment?

        if (languageFragment == null) {
            val myLanguageFragment = AccountGeneralSettingsFragment()
            childFragmentManager.beginTransaction()
                .add(R.id.fragment_container, myLanguageFragment)
                .commit()
            languageFragment = myLanguageFragment
        }

        val view = holder.view
        markInsetsDirty(view)

        return view
    }


    companion object {
        @JvmStatic
        fun newInstance(): LanguageSettingsFragment {
            return LanguageSettingsFragment().apply {
                val args = Bundle()
                // The title is stored as a string resource id, under the same key the other
                // screens here use for a title id.
                args.putInt("module_title_id", R.string.settings_language_and_region)

                arguments = args
            }
        }
    }
}
