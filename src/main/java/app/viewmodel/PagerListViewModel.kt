package app.viewmodel

import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.live.PagedLiveData
import app.models.PagedResult
import com.zendelix.gozo.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.Identifiable
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.showcase.offline.OfflineUtils
import dialog.AlertDialogFragment

/**
 * Backs a paged list: creates the [PagedLiveData] from the fragment arguments, pages through it,
 * keeps in-place edits undoable and runs the item actions of the list (challenge sign-up and
 * leave with their confirmations, offline map edits).
 */
abstract class PagerListViewModel<T : Identifiable>(application: Application) : AndroidViewModel(application) {

    /** A challenge sign-up waiting for the terms to be accepted, or done. */
    class TermsEvent(val ooiId: String, val listItemId: String, val rulesUrl: String?, private val completed: Boolean) {
        fun shouldShowDialog() = !completed
        fun isCompleted() = completed
        fun createDialog(context: Context): AlertDialogFragment? = AlertDialogFragment.newBuilder()
            .setTitle(context.getString(R.string.challenges_terms_title))
            .setMessage(context.getString(R.string.challenges_terms_text, rulesUrl ?: ""))
            .setPositiveButton(context.getString(R.string.accept))
            .setNegativeButton(context.getString(R.string.cancel))
            .build()
    }

    /** Leaving a challenge, waiting for confirmation, or done. */
    class LeaveEvent(val ooiId: String, val listItemId: String, private val completed: Boolean) {
        fun shouldShowDialog() = !completed
        fun isCompleted() = completed
        fun createDialog(context: Context): AlertDialogFragment? = AlertDialogFragment.newBuilder()
            .setMessage(context.getString(R.string.challenges_leave_confirmation))
            .setPositiveButton(context.getString(R.string.yes))
            .setNegativeButton(context.getString(R.string.no))
            .build()
    }

    private var source: PagedLiveData<T>? = null
    private var arguments: Bundle? = null
    private val termsEvents = MutableLiveData<TermsEvent?>()
    private val leaveEvents = MutableLiveData<LeaveEvent?>()
    var selectedOfflineMap: OfflineMapSnippetData? = null
        private set

    abstract fun hasDataSource(arguments: Bundle?): Boolean

    abstract fun createDataSource(arguments: Bundle?): PagedLiveData<T>?

    /** The list for [arguments]; created and registered on the first call. */
    fun loadData(arguments: Bundle?): LiveData<PagedResult<T>>? {
        source?.let { return it }
        this.arguments = arguments?.let { Bundle(it) }
        return createDataSource(arguments)?.also {
            it.register()
            source = it
        }
    }

    fun loadNextPage(): Boolean = source?.loadNextPage() ?: false

    fun refresh() {
        source?.forceRefresh()
    }

    fun canRefresh(arguments: Bundle?): Boolean = hasDataSource(arguments)

    /** Stores [arguments] and tells whether they differ from those the list was loaded with. */
    fun updateArguments(arguments: Bundle?): Boolean {
        val old = this.arguments
        this.arguments = arguments?.let { Bundle(it) }
        if (old == null || arguments == null) return old !== arguments
        return old.keySet() != arguments.keySet() || old.keySet().any {
            @Suppress("DEPRECATION")
            old.get(it) != arguments.get(it)
        }
    }

    fun reset(owner: LifecycleOwner) {
        source?.removeObservers(owner)
        source?.unregister()
        source = null
    }

    fun release() {
        source?.unregister()
    }

    /** Shows [items] in place of the list; the change is undone or committed later. */
    fun updateItems(items: List<T>) {
        source?.setItems(items)
    }

    fun undoPendingChange() {
        source?.undoPendingChange()
    }

    fun commitPendingChange(change: PagedLiveData.PendingChange) {
        source?.commitPendingChange(change)
    }

    fun refreshRepository(type: Repository.Type) {
        RepositoryManager.instance(getApplication()).requestSync(type)
    }

    fun selectOfflineMap(data: OfflineMapSnippetData) {
        selectedOfflineMap = data
    }

    /** Removes the offline maps [ids] from this device and from the user's account. */
    fun deleteOfflineMaps(ids: List<String>) {
        OfflineUtils.deleteRegionsById(getApplication(), ids)
        // Deleted in the repository, whose sync deletes them on the server (the list's remove-from-account menu calls this).
        RepositoryManager.instance(getApplication()).offlineMaps.deleteByIds(ids).async { refreshRepository(Repository.Type.OFFLINE_MAPS) }
    }

    /** Removes the downloads of the content items [ids] (the offline maps whose related object each is) from this device and the user's account. */
    fun deleteFromAccount(ids: List<String>) {
        RepositoryManager.instance(getApplication()).offlineMaps.loadOfflineMaps().async { maps -> deleteOfflineMaps(maps.orEmpty().filter { it.relatedObject?.id in ids }.map { it.id }) }
    }

    fun renameOfflineMap(snippet: OtherSnippet, name: String) {
        val offlineMap = (snippet.data as? OfflineMapSnippetData)?.offlineMap ?: return
        // Renamed in the repository, whose sync sends it: a rename sent to the server alone left the stored map's old name.
        RepositoryManager.instance(getApplication()).offlineMaps.update(offlineMap.newBuilder().title(name).build())?.async { refreshRepository(Repository.Type.OFFLINE_MAPS) }
    }

    fun getTermsEvents(): LiveData<TermsEvent?> = termsEvents

    fun getLeaveEvents(): LiveData<LeaveEvent?> = leaveEvents

    /** Signs up for the challenge [ooiId]; its additional rules are confirmed first. */
    fun signUpChallenge(ooiId: String, listItemId: String) {
        // A challenge not yet joined is not in the local challenges repository: it is loaded from the content API.
        OAX(getApplication()).contents().loadChallenge(ooiId).async { challenge ->
            challenge ?: return@async
            if (challenge.additionalRulesUrl.isNullOrEmpty()) signUp(ooiId, listItemId)
            else termsEvents.value = TermsEvent(ooiId, listItemId, challenge.additionalRulesUrl, false)
        }
    }

    private fun signUp(ooiId: String, listItemId: String) {
        val repository = RepositoryManager.instance(getApplication()).challenges
        OAX(getApplication()).contents().loadChallenge(ooiId).async { challenge ->
            challenge ?: return@async
            repository.signup(challenge).async {
                refreshRepository(Repository.Type.CHALLENGES)
                termsEvents.value = TermsEvent(ooiId, listItemId, challenge.additionalRulesUrl, true)
            }
        }
    }

    fun onTermsDialogResult(accepted: Boolean) {
        val event = termsEvents.value ?: return
        termsEvents.value = null
        if (accepted) signUp(event.ooiId, event.listItemId)
    }

    fun resetTermsEvent() {
        termsEvents.value = null
    }

    fun leaveChallenge(ooiId: String, listItemId: String) {
        leaveEvents.value = LeaveEvent(ooiId, listItemId, false)
    }

    fun onLeaveDialogResult(confirmed: Boolean) {
        val event = leaveEvents.value ?: return
        leaveEvents.value = null
        if (!confirmed) return
        val repository = RepositoryManager.instance(getApplication()).challenges
        repository.load(event.ooiId).async { challenge ->
            repository.leave(challenge).async {
                refreshRepository(Repository.Type.CHALLENGES)
                leaveEvents.value = LeaveEvent(event.ooiId, event.listItemId, true)
            }
        }
    }

    fun resetLeaveEvent() {
        leaveEvents.value = null
    }

    override fun onCleared() {
        super.onCleared()
        source?.unregister()
    }
}
