/*
 * Shows a searchable list of suggested users and returns the IDs the user ticks to whoever listens
 * for the fragment result. onCreate reads the arguments and gets the view model. onCreateView
 * wires the toolbar, the done button and a UserPickerAdapter, which it seeds with the excluded IDs
 * and the hint. Once the activity exists, the view model's users and loading data drive the list
 * and the toolbar spinner. Typed queries and voice results both go through viewModel.search. The
 * done button packs the adapter's selection into a result bundle and navigates back.
 */
package pelvanix.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.search.UserSuggestion
import com.zendelix.showcase.Analytics2
import com.zendelix.showcase.framework.MapContainerFragment
import com.zendelix.showcase.framework.views.SearchToolbar
import com.zendelix.showcase.framework.views.StandardButton
import app.binding.LayoutHolder
import app.viewmodel.UserSuggestionViewModel

/**
 * A fragment for choosing users.
 */
class ConfirmationDialog : MapContainerFragment(), SearchToolbar.SearchToolbarListener {

    /**
     * Assigned in onCreate and observed in onActivityCreated, so it must be set before the
     * observers are registered.
     */
    private lateinit var viewModel: UserSuggestionViewModel

    private var searchToolbar: SearchToolbar? = null
    private var recyclerView: RecyclerView? = null
    private var adapter: UserPickerAdapter? = null
    /**
     * Holds the decoration that is currently attached so that updateDecoration can remove it
     * before adding a new one; otherwise the header decorations would stack up on each load.
     */
    private var decoration: RecyclerView.ItemDecoration? = null

    private var doneButton: StandardButton? = null

    /**
     * A string resource ID. It is null when the fragment has no arguments, and 0 when the
     * arguments lack the key. It is shown by the adapter when an excluded user is ticked.
     */
    private var selectedHint: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(UserSuggestionViewModel::class.java)
        selectedHint = arguments?.getInt(ARG_EXISTING_USER_SELECTED_HINT)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Analytics2.trackScreen(null, this@ConfirmationDialog)

        val holder = LayoutHolder.inflate(R.layout.fragment_user_picker, inflater, container)

        searchToolbar = holder.findView(R.id.search_view)
        searchToolbar?.setListener(this)
        searchToolbar?.setArrowOnly(true)
        searchToolbar?.resetActionMenu()

        doneButton = holder.findView(R.id.done_button)
        doneButton?.setOnClickListener { view -> onDoneClicked(view) }

        recyclerView = holder.findView(R.id.suggestion_list)

        adapter = UserPickerAdapter(this@ConfirmationDialog)

        // A missing argument yields an empty list, so every suggestion can then be ticked.
        val excludedUserIds = arguments?.getStringArrayList(ARG_EXISTING_USERS) ?: emptyList<String>()
        adapter?.setExcludedUserIds(excludedUserIds.toList())
        adapter?.setSelectedHint(selectedHint)

        recyclerView?.adapter = adapter

        val view = holder.view
        markInsetsDirty(view)

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Registered after onCreateView so that the callbacks find the adapter and the toolbar
        // already created.
        viewModel.users.observe(lifecycleOwner, ::onResultsLoaded)
        viewModel.loading.observe(lifecycleOwner, ::onLoadingChanged)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code 20 matches startVoiceSearch. Because EXTRA_MAX_RESULTS is 1, only the first
        // transcript is used, and blank transcripts are dropped.
        if (requestCode == 20 && resultCode == Activity.RESULT_OK && data != null) {
            val text = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
            if (text != null && !text.isBlank()) {
                // The query is applied in a later handler message rather than inside
                // onActivityResult itself.
                handler.post { applyVoiceQuery(text) }
            }
        }
    }

    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        return false
    }

    override fun onQueryChanged(text: String?) {
        // Each change starts a search, and its results come back through viewModel.users into
        // onResultsLoaded. Null text is ignored.
        text?.let { viewModel.search(it) }
    }

    override fun onQuerySubmitted(text: String?) {

    }

    /**
     * This closes the picker when the toolbar loses focus, but only while the fragment is resumed.
     */
    override fun onFocusLost() {
        if (isResumed) {
            handleNavigationBack()
        }
    }

    override fun onFocusGained() {

    }

    override fun onCollapsedChanged(collapsed: Boolean) {

    }

    override fun onAdditionalClicked() {
        startVoiceSearch()
    }

    override fun onNavigationClicked() {
        handleNavigationBack()
    }

    private fun onResultsLoaded(users: List<UserSuggestion>?) {
        // Null and empty results both empty the adapter's list and headers. Ticked IDs are kept.
        if (users.isNullOrEmpty()) {
            adapter?.clear()
        } else {
            // One header, titled with R.string.results, goes before the first row.
            adapter?.updateSuggestions(users, mapOf(0 to getString(R.string.results)))
        }

        // The header map changes with every load, so the decoration is rebuilt each time.
        updateDecoration()
    }

    private fun onLoadingChanged(loading: Boolean?) {
        searchToolbar?.setProgressVisible(loading!!)
    }

    private fun applyVoiceQuery(query: String) {
        searchToolbar?.setQuery(query, true)
    }

    private fun onDoneClicked(view: View) {
        val result = Bundle()
        // Gives the distinct ticked IDs, or an empty list if there is no adapter. For example,
        // ticking user a, then b, then a again gives [a, b].
        val selectedUserIds: List<String> = adapter?.getSelectedUserIds() ?: emptyList()
        result.putStringArray(KEY_SELECTED_USER_IDS, selectedUserIds.toTypedArray())

        // The result is posted before navigating back, under API_USER_PICKER_RESULT, with the IDs
        // as a String array under KEY_SELECTED_USER_IDS.
        setFragmentResult(API_USER_PICKER_RESULT, result)
        handleNavigationBack()
    }

    private fun startVoiceSearch() {
        val i = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        i.putExtra(RecognizerIntent.EXTRA_PROMPT, requireContext().resources.getString(R.string.talk_now))
        i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        // The result arrives in onActivityResult under the same request code 20.
        startActivityForResult(i, 20)
    }

    fun updateDecoration() {
        // Removes the previous decoration first so that at most one header decoration is attached.
        decoration?.let { recyclerView?.removeItemDecoration(it) }

        adapter?.createHeaderDecoration(requireContext())?.let {
            decoration = it
            recyclerView?.addItemDecoration(it)
        }
    }

    /**
     * FACTORY.build, newInstance and create all produce the same fragment with the same arguments.
     */
    object FACTORY {
        fun build(alreadyExistingUserIds: List<String>, existingUserSelectedHintRes: Int) =
            newInstance(alreadyExistingUserIds, existingUserSelectedHintRes)
    }

    companion object {
        const val API_USER_PICKER_RESULT = "user_picker_fragment_selected_user_ids"
        const val ARG_EXISTING_USERS = "existing_users"
        const val KEY_SELECTED_USER_IDS = "selected_user_ids"
        const val ARG_EXISTING_USER_SELECTED_HINT = "existing_user_selected_hint"

        @JvmStatic
        fun newInstance(alreadyExistingUserIds: List<String>, existingUserSelectedHintRes: Int): ConfirmationDialog {
            val arguments = Bundle()
            arguments.putInt("module_title_id", R.string.pelvanix_people_picker_heading)
            // The IDs are copied into an ArrayList because Bundle.putStringArrayList requires that
            // type.
            arguments.putStringArrayList(ARG_EXISTING_USERS, ArrayList(alreadyExistingUserIds))
            arguments.putInt(ARG_EXISTING_USER_SELECTED_HINT, existingUserSelectedHintRes)

            val dialog = ConfirmationDialog()
            dialog.arguments = arguments

            return dialog
        }

        @JvmStatic
        fun create(alreadyExistingUserIds: List<String>, existingUserSelectedHintRes: Int) =
            newInstance(alreadyExistingUserIds, existingUserSelectedHintRes)
    }
}
