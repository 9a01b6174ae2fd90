/*
 * Shows the notification settings by hosting a ConsentPreferenceFragment inside the child
 * container of a toolbar layout. create sets only the title argument. onCreateView reuses a child
 * that the child fragment manager already holds, and adds a new one only when none exists and a
 * transaction may run.
 */
package app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import app.binding.LayoutHolder
import app.settings.ConsentPreferenceFragment
import app.extensions.canExecuteTransaction
import com.zendelix.gozo.R
import com.zendelix.showcase.framework.MapContainerFragment

/**
 * Shows the notification options
 */
class NotificationPreferencesFragment : MapContainerFragment() {

    /**
     * Stays null when no child exists and transactions are not allowed at creation time.
     */
    var notificationsFragment: ConsentPreferenceFragment? = null
        private set

    companion object {
        @JvmStatic
        fun create(): NotificationPreferencesFragment {
            val args = Bundle()
            args.putInt("module_title_id", R.string.notifications)

            val instance = NotificationPreferencesFragment()
            instance.arguments = args

            return instance
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_edit_user_preference_module, inflater, container)

        val toolbar = layoutHolder.findView(R.id.toolbar) as Toolbar?
        setupToolbar(toolbar)

        // Looking the child up first keeps a recreated screen from adding a second one.
        notificationsFragment = childFragmentManager.findFragmentById(R.id.fragment_container) as ConsentPreferenceFragment?
        if (canExecuteTransaction() && notificationsFragment == null) {
            val notificationsFragment = ConsentPreferenceFragment.newInstance("notif", true)
            childFragmentManager.beginTransaction()
                .add(R.id.fragment_container, notificationsFragment)
                .commit()

            this.notificationsFragment = notificationsFragment
        }

        val view = layoutHolder.view
        markInsetsDirty(view)

        return view
    }
}
