/*
 * Shows the connected-accounts preference screen in a child container and swaps it for a busy
 * loading view while the user profile repository is syncing. onCreateView inflates the layout and
 * keeps the loading view. It adds the preference fragment only when none was restored and a
 * transaction can run. onActivityCreated then observes the sync manager's status, and each change
 * runs onSyncStatusChanged. That method either removes the child fragment or adds or shows it
 * again. The loading view tracks the same decision.
 */
package app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.binding.LayoutHolder
import app.settings.ConnectedAccountsPreferenceFragment
import com.zendelix.gozo.R
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.showcase.framework.MapContainerFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import app.extensions.canExecuteTransaction

class ConnectedAccountsFragment : MapContainerFragment() {
    private var loadingStateView: LoadingStateView? = null
    private var userPreferenceFragment: ConnectedAccountsPreferenceFragment? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_edit_user_preference_module, inflater, container)
        setupToolbar(holder.findView(R.id.toolbar))
        loadingStateView = holder.findView(R.id.loading_state)

        // Load the preference UI

        this.userPreferenceFragment = childFragmentManager.findFragmentById(R.id.fragment_container) as ConnectedAccountsPreferenceFragment?
        if (this.canExecuteTransaction() && this.userPreferenceFragment == null) {
            addPreferenceFragment()
        }

        val settingsView = holder.view
        markInsetsDirty(settingsView)
        return settingsView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val repositoryManager = RepositoryManager.instance(requireContext())
        repositoryManager.syncManager.syncStatusLiveData.observe(
                lifecycleOwner
        ) { status -> onSyncStatusChanged(status) }
    }

    /**
     * Show/hide the loading state view and preference fragment depending on the
     * status of the user profile sync.
     */
    private fun onSyncStatusChanged(syncStatus: SyncStatus?) {
        // The busy branch needs all three: a running sync, USER_PROFILE among the queried
        // repositories, and USER_PROFILE not yet done. A null status takes the else branch. So
        // does a sync that has already finished the profile.
        if (syncStatus?.isRunning == true && syncStatus.queriedRepositories.contains(Repository.Type.USER_PROFILE) &&
                !syncStatus.doneRepositories.contains(Repository.Type.USER_PROFILE)
        ) {
            // Syncing user profile; remove any fragment and show loading state view
            childFragmentManager.findFragmentById(R.id.fragment_container)?.let {
                childFragmentManager.beginTransaction()
                        .remove(it)
                        .commit()
                // The busy state is set only inside the let, so an already empty container leaves
                // the loading view unchanged here.
                loadingStateView?.setState(LoadingStateView.State.BUSY)
            }
        } else {
            // Not syncing the user profile; show the preference fragment
            childFragmentManager.executePendingTransactions()
            // Pending transactions were flushed just before this lookup, so a fragment whose add
            // is still queued is found here. Without the flush, a second preference fragment could
            // be added.
            val fragment = childFragmentManager.findFragmentById(R.id.fragment_container)
            if (fragment == null) {
                addPreferenceFragment()
            } else {
                childFragmentManager.beginTransaction()
                        .show(fragment)
                        .commit()
            }
            loadingStateView?.setState(LoadingStateView.State.IDLE)
        }
    }

    private fun addPreferenceFragment() {
        // The field keeps the new instance, but commit is asynchronous, so the child is only
        // attached once the transaction executes.
        userPreferenceFragment = ConnectedAccountsPreferenceFragment.newInstance()
        childFragmentManager.beginTransaction()
                .add(R.id.fragment_container, userPreferenceFragment!!)
                .commit()
    }

    companion object {
        @JvmStatic
        fun newInstance() = ConnectedAccountsFragment().apply {
            arguments = Bundle().apply {
                putInt("module_title_id", R.string.community_connectedAccounts)
            }
        }
    }
}
