/*
 * Builds one list of comments, conditions and tasks tied to a parent id, sorted newest first, and
 * also supplies a paged object source from fragment arguments. Each requested kind is loaded by
 * its own broadcast-driven LiveData with its own filter set. A CompositeLiveData merges the three
 * and emits only when all of them hold a value. The last result is cached per parent id, and
 * switching parents or clearing the view model unregisters it. The companion merge functions take
 * the view model as a parameter to reach combineSorted.
 */
package app.viewmodel

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.live.BroadcastLiveData
import app.live.CompositeLiveData
import app.live.OoiPagerViewModel
import app.live.PagedLiveData
import app.occupancy.DataSource2
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.query.CommentsRepositoryQuery
import com.zendelix.sdk.api.sync.query.ConditionsRepositoryQuery
import com.zendelix.sdk.api.sync.query.TasksRepositoryQuery
import com.zendelix.sdk.api.sync.store.objects.SyncObject
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Task
import java.util.ArrayList
import java.util.Comparator

class RelatedOoiViewModel(application: Application) : PagerListViewModel<OoiDetailed>(application) {

    /**
     * Holds at most one parent id with its merged result; a new parent id replaces it.
     */
    private var cachedResult: Pair<String, BroadcastLiveData<List<OoiDetailed>>>? = null

    /**
     * A repeated parent id returns the cached result even when the types differ, since the cache
     * key ignores types.
     */
    fun loadRelated(parentId: String, types: Set<RelatedQuery.Type>): LiveData<List<OoiDetailed>> {
        cachedResult?.let {
            if (it.first == parentId) {
                return it.second
            } else {
                // Unregister the old object
                it.second.unregister()
            }
        }

        // A copy is made so the caller's set is left untouched; an empty set means every relation
        // type.
        val actualTypes = types.toMutableSet().apply {
            if (isEmpty()) {
                // All relations for an empty list
                addAll(RelatedQuery.Type.values())
            }
        }

        val comments = if (actualTypes.contains(RelatedQuery.Type.COMMENTS) ||
            actualTypes.contains(RelatedQuery.Type.REVIEWS) ||
            actualTypes.contains(RelatedQuery.Type.QUESTIONS) ||
            actualTypes.contains(RelatedQuery.Type.COMMUNITY_IMAGES)
        ) {
            // Label narrowing applies only when REVIEWS or QUESTIONS is the sole type; e.g.
            // {REVIEWS, QUESTIONS} or {REVIEWS, COMMENTS} gives null, so all comments pass
            // unfiltered.
            val label: Label? =
                if (actualTypes.size == 1 && actualTypes.contains(RelatedQuery.Type.REVIEWS)) {
                    Label.REVIEW
                } else if (actualTypes.size == 1 && actualTypes.contains(RelatedQuery.Type.QUESTIONS)) {
                    Label.QUESTION
                } else {
                    null
                }
            loadComments(parentId, label)
        } else {
            // A kind that was not requested starts with an empty list rather than null, so the
            // merge functions, which wait for non-null values from all three sources, are not
            // blocked by it.
            MutableLiveData<List<Comment>>().apply { value = emptyList() }
        }

        val conditions = if (actualTypes.contains(RelatedQuery.Type.CONDITIONS)) {
            loadConditions(parentId)
        } else {
            MutableLiveData<List<Condition>>().apply { value = emptyList() }
        }

        val tasks = if (actualTypes.contains(RelatedQuery.Type.TASKS)) {
            loadTasks(parentId)
        } else {
            MutableLiveData<List<Task>>().apply { value = emptyList() }
        }

        val result = CompositeLiveData<List<OoiDetailed>>(getApplication<Application>())

        // Each source's callback hands over its own new value and reads the other two from their
        // current values, so whichever source fills last triggers the first emission.
        result.addSource(comments) { value: List<Comment>? ->
            mergeOnComments(conditions, tasks, result, this, value)
        }

        result.addSource(conditions) { value: List<Condition>? ->
            mergeOnConditions(comments, tasks, result, this, value)
        }

        result.addSource(tasks) { value: List<Task>? ->
            mergeOnTasks(comments, conditions, result, this, value)
        }

        // The result is registered here and cached with its parent id, so a repeat call skips
        // rebuilding all three sources.
        result.register()
        cachedResult = Pair(parentId, result)

        return result
    }

    override fun onCleared() {
        cachedResult?.second?.unregister()
        cachedResult = null
        super.onCleared()
    }

    private fun loadComments(parentId: String?, label: Label?): LiveData<List<Comment>> {
        // Comments reload on both sync manager reset actions, on create, update or delete of any
        // comment, and on updates in every non-ooi repository for this parent id, or for any id
        // when parentId is null.
        val filters = arrayOf(
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.COMMENTS, "*"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.COMMENTS, "*"),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.COMMENTS, "*"),
        ) + Repository.Broadcast.createUpdateIntentFilterForAllRepositories(
            Repository.Broadcast.nonOoiRepositories(
                getApplication<Application>()
            ),
            parentId ?: "*"
        )
        return CommentsLiveData(parentId, this, label, getApplication<Application>(), filters)
    }

    private fun loadConditions(parentId: String?): LiveData<List<Condition>> {
        // Same broadcast set as loadComments, but for the conditions repository.
        val filters = arrayOf(
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.CONDITIONS, "*"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.CONDITIONS, "*"),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.CONDITIONS, "*"),
        ) + Repository.Broadcast.createUpdateIntentFilterForAllRepositories(
            Repository.Broadcast.nonOoiRepositories(
                getApplication<Application>()
            ),
            parentId ?: "*"
        )
        return ConditionsLiveData(parentId, this, getApplication<Application>(), filters)
    }

    private fun loadTasks(parentId: String?): LiveData<List<Task>> {
        // Same broadcast set as loadComments, but for the tasks repository.
        val filters = arrayOf(
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.TASKS, "*"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TASKS, "*"),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TASKS, "*"),
        ) + Repository.Broadcast.createUpdateIntentFilterForAllRepositories(
            Repository.Broadcast.nonOoiRepositories(
                getApplication<Application>()
            ),
            parentId ?: "*"
        )
        return TasksLiveData(parentId, this, getApplication<Application>(), filters)
    }

    /**
     * Concatenates comments, then conditions, then tasks, and sorts them with
     * LastModifiedComparator; sortedWith is stable, so items with equal timestamps keep that kind
     * order.
     */
    private fun combineSorted(
        comments: List<Comment>,
        conditions: List<Condition>,
        tasks: List<Task>,
    ): List<OoiDetailed> {
        val combined: MutableList<OoiDetailed> = ArrayList<OoiDetailed>()
        combined.addAll(comments)
        combined.addAll(conditions)
        combined.addAll(tasks)

        return combined.sortedWith(LastModifiedComparator())
    }

    override fun hasDataSource(arguments: Bundle?): Boolean {
        // True only when the arguments carry a DataSource2 parcelable under "ooi_data_source";
        // null arguments give false.
        return arguments?.getParcelable<DataSource2>("ooi_data_source") != null
    }

    /**
     * Builds a pager over the DataSource2 found under the same key as hasDataSource, and returns
     * null when the arguments or that entry are missing.
     */
    override fun createDataSource(arguments: Bundle?): PagedLiveData<OoiDetailed>? {
        arguments?.getParcelable<DataSource2>("ooi_data_source")
            ?.let {
                return OoiPagerViewModel(getApplication<Application>(), 10, it)
            }

        return null
    }

    /**
     * Each refreshData() call queries the conditions repository for the parent id and publishes
     * the list, which is never null.
     */
    private class ConditionsLiveData(
        private val parentId: String?,
        private val viewModel: RelatedOoiViewModel,
        application: Application,
        filters: Array<IntentFilter>,
    ) : BroadcastLiveData<List<Condition>>(application, filters) {

        override fun refreshData() {
            // Filtering all states down to NEW yields a one-element list, so the query is built
            // with exactly that sync state.
            val syncStates = SyncObject.State.values().filter { it == SyncObject.State.NEW }
            val conditionsQuery = ConditionsRepositoryQuery.builder()
                .parentId(parentId)
                .syncStates(syncStates)
                .build()

            RepositoryManager.instance(viewModel.getApplication<Application>())
                .conditions
                .loadConditions(conditionsQuery)
                .async { list ->
                    val value = list ?: emptyList()
                    // A null load result becomes an empty list, so this source still counts as
                    // filled for the merge.
                    setResult(value)
                }
        }

        private fun setResult(conditions: List<Condition>) {
            value = conditions
        }
    }

    private class TasksLiveData(
        private val parentId: String?,
        private val viewModel: RelatedOoiViewModel,
        application: Application,
        filters: Array<IntentFilter>,
    ) : BroadcastLiveData<List<Task>>(application, filters) {

        override fun refreshData() {
            // Same query shape as for conditions: the parent id plus a sync-state list holding
            // only NEW, sent to the tasks repository.
            val syncStates = SyncObject.State.values().filter { it == SyncObject.State.NEW }
            val tasksQuery = TasksRepositoryQuery.builder()
                .parentId(parentId)
                .syncStates(syncStates)
                .build()

            RepositoryManager.instance(viewModel.getApplication<Application>())
                .tasks
                .loadTasks(tasksQuery)
                .async { list ->
                    val value = list ?: emptyList()
                    // A null result has already become an empty list here, as for conditions.
                    setResult(value)
                }
        }

        private fun setResult(tasks: List<Task>) {
            value = tasks
        }
    }

    private class CommentsLiveData(
        private val parentId: String?,
        private val viewModel: RelatedOoiViewModel,
        private val label: Label?,
        application: Application,
        filters: Array<IntentFilter>,
    ) : BroadcastLiveData<List<Comment>>(application, filters) {

        /**
         * Comments are queried like conditions and tasks, but the label filter is applied after
         * loading rather than in the query.
         */
        override fun refreshData() {
            val syncStates = SyncObject.State.values().filter { it == SyncObject.State.NEW }
            val commentsQuery = CommentsRepositoryQuery.builder()
                .parentId(parentId)
                .syncStates(syncStates)
                .build()

            RepositoryManager.instance(viewModel.getApplication<Application>())
                .comments
                .loadComments(commentsQuery)
                .async { list ->
                    setFilteredResult(label, list)
                }
        }

        /**
         * With no label, the list passes as loaded, with null becoming empty. With a label, only
         * comments where hasLabel(label) holds remain; e.g. with Label.REVIEW, a comment lacking
         * that label is dropped. A null list becomes empty either way.
         */
        private fun setFilteredResult(label: Label?, unfiltered: List<Comment>?) {
            value = if (label == null) {
                unfiltered ?: emptyList()
            } else if (unfiltered != null) {
                unfiltered.filter { it.hasLabel(label) }
            } else {
                emptyList()
            }
        }
    }

    /**
     * Sorts items by their last modification date, newest first.
     */
    class LastModifiedComparator : Comparator<Any?> {
        /**
         * Passing o2 first reverses the natural order, and compareValues ranks null below any
         * value, so items with no lastModifiedAt sort last. Any element that is not OoiDetailed
         * throws ClassCastException.
         */
        override fun compare(o1: Any?, o2: Any?): Int {
            return compareValues(
                (o2 as OoiDetailed).meta?.timestamp?.lastModifiedAt,
                (o1 as OoiDetailed).meta?.timestamp?.lastModifiedAt
            )
        }
    }

    companion object {

        /**
         * Each merge function returns without emitting while its own value or either other
         * source's current value is null. E.g. comments arrive, conditions hold an empty list and
         * tasks are still loading: nothing is set. When tasks arrive, mergeOnTasks emits the
         * sorted union.
         */
        private fun mergeOnComments(
            conditions: LiveData<List<Condition>>,
            tasks: LiveData<List<Task>>,
            result: CompositeLiveData<List<OoiDetailed>>,
            viewModel: RelatedOoiViewModel,
            value: List<Comment>?,
        ) {
            val comments = value ?: return
            val conditionsList = conditions.value ?: return
            val tasksList = tasks.value ?: return

            result.setValue(viewModel.combineSorted(comments, conditionsList, tasksList))
        }

        /**
         * Same rule as mergeOnComments, triggered by a new conditions value.
         */
        private fun mergeOnConditions(
            comments: LiveData<List<Comment>>,
            tasks: LiveData<List<Task>>,
            result: CompositeLiveData<List<OoiDetailed>>,
            viewModel: RelatedOoiViewModel,
            value: List<Condition>?,
        ) {
            val conditions = value ?: return
            val commentsList = comments.value ?: return
            val tasksList = tasks.value ?: return

            result.setValue(viewModel.combineSorted(commentsList, conditions, tasksList))
        }

        /**
         * Same rule, triggered by a new tasks value.
         */
        private fun mergeOnTasks(
            comments: LiveData<List<Comment>>,
            conditions: LiveData<List<Condition>>,
            result: CompositeLiveData<List<OoiDetailed>>,
            viewModel: RelatedOoiViewModel,
            value: List<Task>?,
        ) {
            val tasks = value ?: return
            val commentsList = comments.value ?: return
            val conditionsList = conditions.value ?: return

            result.setValue(viewModel.combineSorted(commentsList, conditionsList, tasks))
        }
    }
}
