/*
 * Shows the objects that have not yet been synced and lets the user start a community sync from
 * that list. onCreateView builds the screen and the last-sync line, then onActivityCreated marks
 * it busy and observes the view model's cleanup result. A successful result shows the sync button
 * and puts a filtered snippet list into the child container. Any other result shows an error state
 * with a reload action. The companion filter removes object types and IDs that should not be
 * listed.
 */
package app.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.zendelix.gozo.R
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.Repository.Type
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.framework.MapContainerFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.trackrecorder.TrackRecorderPreferences
import app.binding.LayoutHolder
import app.duration.ResourceTextBuilder
import app.duration.DateTimeText
import app.gallery2.SnippetListFragment
import app.menu.Navigator
import app.units.format.FormatterFactory
import app.viewmodel.CleanupViewModel
import app.extensions.canExecuteTransaction
import kotlin.jvm.JvmStatic

class PendingSyncFragment : MapContainerFragment(), SnippetListFragment.OnItemClickListener {

    /**
     * Created in onCreate and used in onActivityCreated, so onCreate must run first; it supplies
     * the cleanup result and reruns the cleanup on reload.
     */
    private lateinit var viewModel: CleanupViewModel

    private lateinit var trackRecorderPreferences: TrackRecorderPreferences

    /**
     * These views are nullable because they exist only after onCreateView; every use goes through
     * ?. so earlier calls do nothing.
     */
    private var synchronizeButton: Button? = null
    private var loadingStateView: LoadingStateView? = null

    /**
     * A tap on a snippet in the child list opens that snippet, using the list fragment as the
     * navigation origin.
     */
    override fun onItemClick(fragment: SnippetListFragment, snippet: OoiSnippet) {
        Navigator.openSnippet(fragment, snippet)
    }

    // region Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val context = requireContext()
        trackRecorderPreferences = TrackRecorderPreferences(context)

        val viewModelProvider = ViewModelProvider(this)
        // Providing the view model by this fragment keeps the same instance across configuration
        // changes.
        viewModel = viewModelProvider.get(CleanupViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = LayoutHolder.inflate(R.layout.fragment_pending_sync_elements_module, inflater, container)
        val toolbar = layout.findView<Toolbar>(R.id.toolbar)

        setupToolbar(toolbar)

        val context = requireContext()

        val repositoryManager = RepositoryManager.instance(requireContext())
        // The current sync status is read once here and not observed, so the text does not update
        // while the screen is open.
        val lastCompleteSyncTimestamp = repositoryManager.syncManager.syncStatusLiveData.value?.lastCompleteSyncTimestamp

        // A null status or timestamp falls back to the "never" string; otherwise the timestamp is
        // parsed in the UTC zone before it is formatted.
        val dateString = lastCompleteSyncTimestamp?.let { date ->
            FormatterFactory.createWithUnits(context)
                .createDateFormatter()
                .parseDateWithZone(date, "UTC")
                .formatWithFlags(17)
        } ?: getString(R.string.never)

        layout.findView<TextView>(R.id.text_last_updated).text = ResourceTextBuilder
            .createWithResource(context, R.string.sync_last_update)
            .withValue(dateString).text

        loadingStateView = layout.findView(R.id.loading_state)

        synchronizeButton = layout.findView(R.id.button_synchronize)
        // The button stays hidden until the observer reports a successful cleanup.
        synchronizeButton?.visibility = View.GONE
        synchronizeButton?.setOnClickListener(::onSynchronizeClicked)

        val fragmentContainer = layout.findView<View>(R.id.fragment_container)
        markInsetsDirty(fragmentContainer)

        return layout.view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The view shows busy until the first cleanup result reaches the observer below.
        loadingStateView?.setState(LoadingStateView.State.BUSY)

        // Any child fragment already in the container, such as one restored with the fragment
        // state, is removed so that a stale list does not show while the view is busy.
        val fragment = childFragmentManager.findFragmentById(R.id.fragment_container)
        if (fragment != null && this.canExecuteTransaction()) {
            childFragmentManager.beginTransaction().remove(fragment).commitNow()
        }

        // Only a result of exactly true counts as success; false and null both lead to the error
        // state.
        viewModel.getCleanupResult().observe(lifecycleOwner) { success ->
            if (success == true) {
                synchronizeButton?.visibility = View.VISIBLE
                loadingStateView?.setState(LoadingStateView.State.IDLE)

                // Read when the cleanup has finished, so the list shows the status after it.
                val syncStatus = RepositoryManager.instance(requireContext()).syncManager.syncStatusLiveData.value

                // For example, a status of {SOCIAL_FOLLOWERS: [f1], TOUR: [t1, running]} becomes
                // {TOUR: [t1]} when running is the recorded track.
                val unsyncedObjectIds = filterUnsyncedObjectIds(requireContext(), syncStatus?.unsyncedObjectIds)
                // Flattening merges every type's IDs into one list; a null status gives null here,
                // and orEmpty later turns that into an empty list.
                val list = unsyncedObjectIds?.values?.flatten()

                // When no transaction may run, the list is not replaced, while the button and idle
                // state are still applied.
                if (this.canExecuteTransaction()) {
                    val fragment = SnippetListFragment.newBuilder().setIds(list.orEmpty()).build()
                    childFragmentManager.beginTransaction()
                        .replace(R.id.fragment_container, fragment)
                        .commitNow()
                }
            } else {
                synchronizeButton?.visibility = View.GONE
                loadingStateView?.setState(LoadingStateView.State.ERRONEOUS)
                // The reload action asks the view model to run the cleanup again.
                loadingStateView?.setOnReloadClickListener(::onReloadClicked)
            }
        }
    }

    // endregion

    // region onClick

    private fun onReloadClicked(view: View) {
        viewModel.runCleanup()
    }

    private fun onSynchronizeClicked(view: View) {
        // The sync is only requested here, and the module closes right away without waiting for
        // it.
        RepositoryManager.instance(requireContext()).requestCommunitySync()
        delegate.close()
    }

    // endregion

    companion object {

        @JvmStatic
        fun newInstance(): PendingSyncFragment {
            val args = Bundle()
            // The title resource is passed under "module_title_id" in the arguments.
            args.putInt("module_title_id", R.string.sync_title_pending_elements)

            return PendingSyncFragment().apply {
                arguments = args
            }
        }

        /**
         * The function keeps the map's shape: a null input returns null, and each key that passes
         * the type filter stays in the result, even when its list ends up empty.
         */
        fun filterUnsyncedObjectIds(context: Context, unsyncedObjectIds: Map<Type, List<String>>?): Map<Type, List<String>>? {
            val trackRecorderPreferences = TrackRecorderPreferences(context)

            if (unsyncedObjectIds == null) {
                return null
            }

            // The type filter runs first, and mapValues then drops the running track's ID and both
            // forms of the recently viewed basket ID from each list.
            return unsyncedObjectIds
                // Do not show elements of certain categories
                .filter { (key) ->
                    key != Type.SOCIAL_FOLLOWING &&
                            key != Type.SOCIAL_FOLLOWERS &&
                            key != Type.SOCIAL_BLOCKING &&
                            key != Type.SOCIAL_BLOCKERS &&
                            key != Type.BUDDY_BEACON &&
                            key != Type.OFFLINE &&
                            key != Type.OFFLINE_MAPS &&
                            key != Type.MY_MAP
                }
                // Filter individual object ids
                .mapValues { (key, value) ->
                    value
                        // Do not show the currently recorded track
                        .filter { objectId -> objectId != trackRecorderPreferences.runningTrackId }
                        // Do not show the 'Recently Viewed' basket
                        .filter { objectId ->
                            objectId != BasketsRepository.BasketId.RECENTLY_VIEWED.localId
                                    && objectId != BasketsRepository.BasketId.RECENTLY_VIEWED.rawValue
                        }
                }
        }
    }

}
