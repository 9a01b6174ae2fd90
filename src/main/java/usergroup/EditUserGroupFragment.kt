/*
 * Shows the signed-in user's logon organizations in a searchable list and makes the chosen one
 * active. The user arrives through a LiveData observed from onActivityCreated. Each emission
 * rebuilds the adapter and its header decoration, so onCreateView must already have set up the
 * toolbar and RecyclerView. Search text, typed or returned by a voice recognizer activity, is
 * handed to the adapter's filter. Choosing a group stores its id as the active organization
 * setting, broadcasts a user profile update, forces a sync and navigates back.
 */
package usergroup

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import app.binding.LayoutHolder
import app.menu.Navigator
import app.viewmodel.UserViewModel2
import com.zendelix.gozo.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.sdk.objects.ooi.LogonOrganization
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.MapContainerFragment
import com.zendelix.showcase.framework.views.SearchToolbar
import app.mypage2.UserGroupSelectionAdapter
import app.extensions.findLogonOrganization

class EditUserGroupFragment : MapContainerFragment(), SearchToolbar.SearchToolbarListener {

    private var searchToolbar: SearchToolbar? = null
    private var recyclerView: RecyclerView? = null
    private var itemDecoration: RecyclerView.ItemDecoration? = null
    private var adapter: UserGroupSelectionAdapter? = null

    /**
     * The old header is removed before a new one is added, so repeated user emissions do not stack
     * headers. If there is no adapter yet, the list is left without a decoration.
     */
    private fun replaceItemDecoration() {
        itemDecoration?.let { recyclerView?.removeItemDecoration(it) }
        adapter?.let { adapter ->
            adapter.buildHeader(requireContext()).let {
                itemDecoration = it
                recyclerView?.addItemDecoration(it)
            }
        }
    }

    override fun onQueryChanged(query: String) {
        adapter?.filter(query)
    }

    override fun onQuerySubmitted(query: String) {
        adapter?.filter(query)
    }

    override fun onFocusGained() = Unit

    override fun onFocusLost() = Unit

    override fun onAdditionalClicked() {
        startVoiceSearch()
    }

    override fun onCollapsedChanged(collapsed: Boolean) = Unit

    override fun onNavigationClicked() {
        handleNavigationBack()
    }

    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        return Navigator.handleMenuItem(this, menuItem)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Every time the user changes, the list is rebuilt.
        UserViewModel2.getUserFromFragment(this).observe(
                lifecycleOwner, Observer { showUser(it) })
    }

    private fun showUser(user: User?) {
        // With no user signed in there are no groups to choose from, so the screen is left.
        if (user == null) {
            delegate.navigateBack()
            return
        }
        // This reads the stored id of the active organization so that it can be preselected.
        val currentLogonOrgId = RepositoryManager.instance(requireContext()).get(RepositoryManager.StringSyncSetting.CMS_ACTIVE_LOGON_ORGANIZATION)
        // With an empty organization list, nothing is replaced, so any adapter from an earlier
        // emission stays in place.
        if (user.logonOrgs.isNotEmpty()) {
            // If the stored id matches none of the user's organizations, the first one is
            // preselected.
            val currentLogonOrg = user.findLogonOrganization(currentLogonOrgId) ?: user.logonOrgs[0]
            adapter = UserGroupSelectionAdapter(
                    OAGlide.with(this),
                    currentLogonOrg,
                    user.logonOrgs
            )
            adapter?.setOnUserGroupSelectedListener(object : UserGroupSelectionAdapter.OnUserGroupSelectedListener {
                // Null selections from the adapter are dropped, so onUserGroupSelected always
                // receives a group.
                override fun onUserGroupSelected(userGroup: LogonOrganization?) { userGroup?.let { this@EditUserGroupFragment.onUserGroupSelected(it) } }
            })
            recyclerView?.adapter = adapter
            replaceItemDecoration()
        }
    }

    fun onUserGroupSelected(userGroup: LogonOrganization) {
        val repositoryManager = RepositoryManager.instance(requireContext())
        // The new id is written before the broadcast and the sync, so anything reacting to them
        // sees the new active organization.
        repositoryManager[RepositoryManager.StringSyncSetting.CMS_ACTIVE_LOGON_ORGANIZATION] = userGroup.id
        LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(
                Repository.Broadcast.createUpdateIntentFor(Repository.Type.USER_PROFILE, "*"))
        // The forced sync refreshes the user profile for the newly active organization.
        repositoryManager.requestSync(SyncTrigger.FORCED, Repository.Type.USER_PROFILE)
        handleNavigationBack()
    }

    private fun startVoiceSearch() {
        val startVoiceRecognitionIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        startVoiceRecognitionIntent.putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        startVoiceRecognitionIntent.putExtra(
                RecognizerIntent.EXTRA_PROMPT, requireContext().resources.getString(R.string.talk_now))
        startVoiceRecognitionIntent.putExtra(
                RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        startActivityForResult(startVoiceRecognitionIntent, REQUEST_VOICE_SEARCH)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_VOICE_SEARCH && resultCode == Activity.RESULT_OK && data != null) {
            // Results are ignored unless they match the voice request code, succeeded and carry
            // data. A blank or missing transcript is also ignored.
            data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()?.takeIf { it.isNotBlank() }?.let {
                // Posting to the handler applies the query on a later message instead of inside
                // the result callback.
                handler.post {
                    applySearchText(it)
                }
            }
        }
    }

    private fun applySearchText(searchText: String) {
        searchToolbar?.setQuery(searchText, true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_edit_user_group_module, inflater, container)
        searchToolbar = layoutHolder.findView(R.id.search_view)
        searchToolbar?.setListener(this)
        searchToolbar?.setArrowOnly(true)
        searchToolbar?.setHint(resources.getString(R.string.usergroup_search))
        recyclerView = layoutHolder.findView(R.id.recycler_view)
        return layoutHolder.view.also { markInsetsDirty(it) }
    }

    companion object {
        /**
         * This request code ties recognizer results back to startVoiceSearch in onActivityResult.
         */
        private const val REQUEST_VOICE_SEARCH = 0xD

        @JvmStatic
        fun newInstance(): EditUserGroupFragment {
            return EditUserGroupFragment().apply {
                Bundle().also {
                    // The title is passed as a string resource id under the "module_title_id"
                    // argument key.
                    it.putInt("module_title_id", R.string.usergroup_change)
                }.let {
                    arguments = it
                }
            }
        }
    }

}
