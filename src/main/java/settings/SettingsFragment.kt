package settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.preference.PreferenceFragmentCompat
import app.binding.LayoutHolder
import com.zendelix.gozo.R
import com.zendelix.showcase.framework.MapContainerFragment

/** The app's settings screen: units, language filter, map and tracking options. */
class SettingsFragment : MapContainerFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_edit_user_preference_module, inflater, container)
        setupToolbar(holder.findView(R.id.toolbar))
        // Opened without a module title (settings intent, static menu entry), the page is still named.
        if (title == null) setToolbarTitle2(getString(R.string.settings))
        if (childFragmentManager.findFragmentById(R.id.fragment_container) == null) {
            childFragmentManager.beginTransaction().add(R.id.fragment_container, Preferences().also { it.arguments = arguments?.let(::Bundle) }).commit()
        }
        markInsetsDirty(holder.view)
        return holder.view
    }

    companion object {
        @JvmStatic
        fun newInstance(preferenceRoot: String?, title: String?) = SettingsFragment().apply {
            arguments = Bundle().apply { putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, preferenceRoot); putString("module_title", title) }
        }
    }

    class Preferences : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.preferences, rootKey)
        }
    }
}
