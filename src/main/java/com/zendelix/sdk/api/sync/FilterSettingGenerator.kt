package com.zendelix.sdk.api.sync

import android.content.Context
import app.resids.ResourceIds
import app.resids.StringResources
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.api.sync.query.RepositoryQuery
import com.zendelix.sdk.objects.filter.Filter
import com.zendelix.sdk.objects.filter.FilterSetting
import com.zendelix.sdk.objects.filter.FilterUI
import com.zendelix.sdk.objects.filter.FilterUIGroup
import com.zendelix.sdk.objects.filter.FilterValue
import com.zendelix.sdk.objects.filter.Parameter
import com.zendelix.sdk.objects.ooi.Meta.WorkflowState
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.utils.UriBuilder
import kotlin.jvm.JvmStatic

/**
 * A helper class generating the standard [FilterSetting]s for a given [RepositoryQuery].
 *
 * @see .createFilterSettings
 * @see .createSortFilterSetting
 * @see .createWorkflowStatesFilterSetting
 * @see .createOpenTaskFilterSetting
 */
object FilterSettingGenerator {
    /**
     * Sort by title
     */
    const val SORTED_BY_VALUE_TITLE = "title"

    /**
     * Sort by last modified at
     */
    const val SORTED_BY_VALUE_LAST_MODIFIED_AT = "lastModifiedAt"

    /**
     * Sort by created at
     */
    const val SORTED_BY_VALUE_CREATED_AT = "createdAt"

    /**
     * Sort by first published at
     */
    const val SORTED_BY_VALUE_FIRST_PUBLISHED_AT = "firstPublishedAt"

    /**
     * Sort by proximity
     */
    const val SORTED_BY_VALUE_NEARBY = "nearby"

    /**
     * Sort by bbox center
     */
    const val SORTED_BY_VALUE_BBOX_CENTER = "bboxcenter"

    /**
     * Sort by ranking
     */
    const val SORTED_BY_VALUE_RANKING = "ranking"

    /**
     * Sort by rating
     */
    const val SORTED_BY_VALUE_RATING = "rating"

    /**
     * Sort by ascent
     */
    const val SORTED_BY_VALUE_ASCENT = "ascent"

    /**
     * Sort by length
     */
    const val SORTED_BY_VALUE_LENGTH = "length"

    /**
     * The suffix for ascending sort
     */
    const val SORTED_BY_SUFFIX_ASCENDING = " asc"

    /**
     * The suffix for descending sort
     */
    const val SORTED_BY_SUFFIX_DESCENDING = " desc"

    /**
     * The filter setting name for the list sort order
     */
    const val FILTER_SETTING_NAME_SORTED_BY = "sortedBy"

    /**
     * The filter setting name for the workflow states
     */
    const val FILTER_SETTING_NAME_WORKFLOW_STATES = "states"

    /**
     * The filter setting name for open tasks
     */
    const val FILTER_SETTING_NAME_IS_OPEN = "isOpen"

    /**
     * The filter UI group name for the list sort order
     */
    private const val UI_GROUP_NAME_SORTED_BY = "sortedBy"

    /**
     * The filter UI group name for the workflow states
     */
    private const val UI_GROUP_NAME_WORKFLOW = "workflow"

    /**
     * Creates a list of standard UI filter settings for the given query.
     *
     * @param context the context
     * @param query the [RepositoryQuery]
     *
     * @return the list of standard [FilterSetting]s
     */
    @JvmStatic
    fun createFilterSettings(context: Context, query: RepositoryQuery): List<FilterSetting> {
        // Null results from the workflow-state and open-task helpers are passed in as well. The
        // list is always built in the order workflow states, sort order, open tasks, leaving out
        // the null ones.
        return listOfNotNull(
            createWorkflowStatesFilterSetting(context, query),
            createSortFilterSetting(context, query),
            createOpenTaskFilterSetting(context, query)
        )
    }

    /**
     * Converts a workflow state value from the backend to [WorkflowState].
     *
     * @param workflowState the state value
     * @return the [WorkflowState], [WorkflowState.NEW] for unknown or missing values
     */
    @JvmStatic
    fun convertWorkflowStateFromBackendFilterValue(workflowState: String?): WorkflowState {
        // Null maps to NEW, just as "0" and any unrecognised string do. A backend value that is
        // missing can therefore not be told apart from an explicit NEW.
        workflowState ?: return WorkflowState.NEW
        // The codes are not in enum order: WASTE is "4" and DELETED is "3". This table must stay
        // the exact inverse of convertWorkflowStateToBackendFilterValue, or a filter value will
        // not read back as the state it was built from.
        return when (workflowState) {
            "1" -> WorkflowState.PUBLISHED
            "2" -> WorkflowState.COMPLETED
            "4" -> WorkflowState.WASTE
            "3" -> WorkflowState.DELETED
            "5" -> WorkflowState.APPROVED
            "6" -> WorkflowState.INCOMPLETE
            "7" -> WorkflowState.REJECTED
            "0" -> WorkflowState.NEW
            else -> WorkflowState.NEW
        }
    }

    /**
     * Converts a workflow state to a string representation as used by the backend.
     *
     * @param workflowState the [WorkflowState]
     * @return the string representation
     */
    private fun convertWorkflowStateToBackendFilterValue(workflowState: WorkflowState?): String {
        // Null and any state not listed here, including NEW, become "0". For example,
        // WorkflowState.values() maps to "0", "1", "2" and so on, with "0" possibly appearing for
        // more than one state.
        return when (workflowState) {
            WorkflowState.PUBLISHED -> "1"
            WorkflowState.COMPLETED -> "2"
            WorkflowState.WASTE -> "4"
            WorkflowState.DELETED -> "3"
            WorkflowState.APPROVED -> "5"
            WorkflowState.INCOMPLETE -> "6"
            WorkflowState.REJECTED -> "7"
            else -> "0"
        }
    }

    /**
     * Helper method for generating a repository specific sort filter setting.
     *
     * @param context the context
     * @param query the [RepositoryQuery]
     *
     * @return the `FilterSetting` instance for sorting
     */
    private fun createSortFilterSetting(context: Context, query: RepositoryQuery): FilterSetting {
        // Own-content repositories get the lastModifiedAt and createdAt sort options, and
        // createdAt descending becomes the default. Other repositories get no option marked as
        // default.
        val ownContent = RepositoryManager.instance(context).utils().isOwnContentRepositoryType(query.type)
        val publishing = allowsPublishing(context, query)

        // The list order is the order of the options shown in the select UI. Title, nearby and
        // bbox-center options come first because every repository type gets them.
        val filterValues: MutableList<FilterValue> = ArrayList()
        filterValues.add(
            FilterValue.builder()
                .title(context.getString(StringResources.sortTitleAsc))
                .value("$SORTED_BY_VALUE_TITLE$SORTED_BY_SUFFIX_ASCENDING")
                .build()
        )
        filterValues.add(
            FilterValue.builder()
                .title(context.getString(StringResources.sortTitleDesc))
                .value("$SORTED_BY_VALUE_TITLE$SORTED_BY_SUFFIX_DESCENDING")
                .build()
        )
        filterValues.add(
            FilterValue.builder()
                .title(context.getString(StringResources.sortNearbyAsc))
                .value("$SORTED_BY_VALUE_NEARBY$SORTED_BY_SUFFIX_ASCENDING")
                .build()
        )
        filterValues.add(
            FilterValue.builder()
                .title(context.getString(StringResources.sortBboxCenterAsc))
                .value("$SORTED_BY_VALUE_BBOX_CENTER$SORTED_BY_SUFFIX_ASCENDING")
                .build()
        )

        // Ascent and length only make sense for route-like content, so these four options are
        // limited to routes, plans and tracks, both own and foreign.
        if (query.type == Repository.Type.ROUTES || query.type == Repository.Type.FOREIGN_ROUTES
            || query.type == Repository.Type.PLANS || query.type == Repository.Type.FOREIGN_PLANS
            || query.type == Repository.Type.TRACKS || query.type == Repository.Type.FOREIGN_TRACKS
        ) {
            filterValues.add(
                FilterValue.builder()
                    .title(context.getString(StringResources.sortAscentDesc))
                    .value("$SORTED_BY_VALUE_ASCENT$SORTED_BY_SUFFIX_DESCENDING")
                    .build()
            )
            filterValues.add(
                FilterValue.builder()
                    .title(context.getString(StringResources.sortAscentAsc))
                    .value("$SORTED_BY_VALUE_ASCENT$SORTED_BY_SUFFIX_ASCENDING")
                    .build()
            )
            filterValues.add(
                FilterValue.builder()
                    .title(context.getString(StringResources.sortLengthDesc))
                    .value("$SORTED_BY_VALUE_LENGTH$SORTED_BY_SUFFIX_DESCENDING")
                    .build()
            )
            filterValues.add(
                FilterValue.builder()
                    .title(context.getString(StringResources.sortLengthAsc))
                    .value("$SORTED_BY_VALUE_LENGTH$SORTED_BY_SUFFIX_ASCENDING")
                    .build()
            )
        }

        // First-published sorting is offered only where publishing is allowed. For an own ROUTES
        // query allowsPublishing returns true, so a routes list gets both the ascent and length
        // options and these two.
        if (publishing) {
            filterValues.add(
                FilterValue.builder()
                    .title(context.getString(StringResources.sortFirstPublishedAtDesc))
                    .value("$SORTED_BY_VALUE_FIRST_PUBLISHED_AT$SORTED_BY_SUFFIX_DESCENDING")
                    .build()
            )
            filterValues.add(
                FilterValue.builder()
                    .title(context.getString(StringResources.sortFirstPublishedAtAsc))
                    .value("$SORTED_BY_VALUE_FIRST_PUBLISHED_AT$SORTED_BY_SUFFIX_ASCENDING")
                    .build()
            )
        }

        if (ownContent) {
            filterValues.add(
                FilterValue.builder()
                    .title(context.getString(StringResources.sortLastModifiedAtDesc))
                    .value("$SORTED_BY_VALUE_LAST_MODIFIED_AT$SORTED_BY_SUFFIX_DESCENDING")
                    .build()
            )
            filterValues.add(
                FilterValue.builder()
                    .title(context.getString(StringResources.sortLastModifiedAtAsc))
                    .value("$SORTED_BY_VALUE_LAST_MODIFIED_AT$SORTED_BY_SUFFIX_ASCENDING")
                    .build()
            )
            // This is the only sort value flagged as default, and it is reached only through the
            // ownContent branch.
            filterValues.add(
                FilterValue.builder()
                    .title(context.getString(StringResources.sortCreatedAtDesc))
                    .value("$SORTED_BY_VALUE_CREATED_AT$SORTED_BY_SUFFIX_DESCENDING")
                    .isDefault(true)
                    .build()
            )
            filterValues.add(
                FilterValue.builder()
                    .title(context.getString(StringResources.sortCreatedAtAsc))
                    .value("$SORTED_BY_VALUE_CREATED_AT$SORTED_BY_SUFFIX_ASCENDING")
                    .build()
            )
        }

        // Ranking and rating need publishing, or the PURCHASES or MY_MAP type. Tracks, images and
        // conditions, own or foreign, are always excluded, even when publishing is allowed.
        if (query.type != Repository.Type.TRACKS && query.type != Repository.Type.FOREIGN_TRACKS
            && query.type != Repository.Type.IMAGES
            && query.type != Repository.Type.CONDITIONS && query.type != Repository.Type.FOREIGN_CONDITIONS
            && (publishing || query.type == Repository.Type.PURCHASES || query.type == Repository.Type.MY_MAP)
        ) {
            filterValues.add(
                FilterValue.builder()
                    .title(context.getString(StringResources.sortRankingDesc))
                    .value("$SORTED_BY_VALUE_RANKING$SORTED_BY_SUFFIX_DESCENDING")
                    .build()
            )
            filterValues.add(
                FilterValue.builder()
                    .title(context.getString(StringResources.sortRankingAsc))
                    .value("$SORTED_BY_VALUE_RANKING$SORTED_BY_SUFFIX_ASCENDING")
                    .build()
            )
            filterValues.add(
                FilterValue.builder()
                    .title(context.getString(StringResources.sortRatingDesc))
                    .value("$SORTED_BY_VALUE_RATING$SORTED_BY_SUFFIX_DESCENDING")
                    .build()
            )
            filterValues.add(
                FilterValue.builder()
                    .title(context.getString(StringResources.sortRatingAsc))
                    .value("$SORTED_BY_VALUE_RATING$SORTED_BY_SUFFIX_ASCENDING")
                    .build()
            )
        }

        // SINGLE_VALUE together with a SINGLE_SELECT group means exactly one "field direction"
        // string, such as "title asc", is sent as the sortedBy parameter.
        return FilterSetting.builder()
            .name(FILTER_SETTING_NAME_SORTED_BY)
            .filter(
                Filter.builder()
                    .type(Parameter.Type.SINGLE_VALUE)
                    .build()
            )
            .ui(
                FilterUI.builder()
                    .values(filterValues)
                    .type(FilterUI.Type.SELECT)
                    .group(
                        FilterUIGroup.builder()
                            .title(context.getString(StringResources.sortedByGroup))
                            .name(UI_GROUP_NAME_SORTED_BY)
                            .type(FilterUIGroup.Type.SINGLE_SELECT)
                            .build()
                    )
                    .build()
            )
            .build()
    }

    /**
     * Creates the workflow states filter setting for repositories that allow publishing.
     *
     * @param context the context
     * @param query the [RepositoryQuery]
     *
     * @return the `FilterSetting` instance for the workflow states of the given query or `null`
     */
    @JvmStatic
    fun createWorkflowStatesFilterSetting(context: Context, query: RepositoryQuery): FilterSetting? {
        // Workflow state filtering is offered only for repositories where content can be
        // published. Otherwise null is returned and the caller drops this setting.
        if (!allowsPublishing(context, query)) {
            return null
        }

        // NEW and any unmapped state both become "0", so allStates may hold "0" more than once.
        // The duplicates are kept in the joined unpublished value.
        val allStates = WorkflowState.values()
            .map { convertWorkflowStateToBackendFilterValue(it) }
        val publishedState = convertWorkflowStateToBackendFilterValue(WorkflowState.PUBLISHED)
        // Every state code except "1". These codes are joined with commas to form the
        // "unpublished" choice.
        val pendingStates = allStates.filter { it != publishedState }

        val filterValues: MutableList<FilterValue> = ArrayList()
        // The empty value is the default "all" choice and stands for no state restriction.
        filterValues.add(
            FilterValue.builder()
                .title(context.getString(StringResources.workflowStateAll))
                .isDefault(true)
                .value("")
                .build()
        )
        filterValues.add(
            FilterValue.builder()
                .title(context.getString(StringResources.workflowStatePublished))
                .value(convertWorkflowStateToBackendFilterValue(WorkflowState.PUBLISHED))
                .build()
        )
        filterValues.add(
            FilterValue.builder()
                .title(context.getString(StringResources.workflowStateUnpublished))
                .value(UriBuilder.joinTokens(",", pendingStates))
                .build()
        )

        // The filter is MULTI_VALUE so that a single comma-joined choice such as the unpublished
        // set can carry several state codes. The UI still allows only one choice.
        return FilterSetting.builder()
            .name(FILTER_SETTING_NAME_WORKFLOW_STATES)
            .filter(
                Filter.builder()
                    .type(Parameter.Type.MULTI_VALUE)
                    .build()
            )
            .ui(
                FilterUI.builder()
                    .values(filterValues)
                    .type(FilterUI.Type.SELECT)
                    .group(
                        FilterUIGroup.builder()
                            .title(context.getString(StringResources.workflowGroup))
                            .name(UI_GROUP_NAME_WORKFLOW)
                            .type(FilterUIGroup.Type.SINGLE_SELECT)
                            .build()
                    )
                    .build()
            )
            .build()
    }

    /**
     * Returns the timestamp of the snippet matching the sort order of the given filter query,
     * the last modified timestamp if it sorts by neither first published nor created at.
     */
    @JvmStatic
    fun extractTimestampMatchingSortedByValue(snippet: OoiSnippet, filterQuery: FilterQueryX?): String? {
        // A null filter query, or one with no sortedBy parameter, falls through to lastModifiedAt.
        // The match is exact on the "field direction" string, so a value with different spacing
        // falls through too.
        val sortedBy = filterQuery?.parameters?.get(FILTER_SETTING_NAME_SORTED_BY)
        return when (sortedBy) {
            "$SORTED_BY_VALUE_FIRST_PUBLISHED_AT$SORTED_BY_SUFFIX_DESCENDING", "$SORTED_BY_VALUE_FIRST_PUBLISHED_AT$SORTED_BY_SUFFIX_ASCENDING" ->
                snippet.meta?.timestamp?.firstPublishedAt

            "$SORTED_BY_VALUE_CREATED_AT$SORTED_BY_SUFFIX_DESCENDING", "$SORTED_BY_VALUE_CREATED_AT$SORTED_BY_SUFFIX_ASCENDING" ->
                snippet.meta?.timestamp?.createdAt

            else ->
                snippet.meta?.timestamp?.lastModifiedAt
        }
    }

    /**
     * Returns true only for own-content types. Own ROUTES are always publishable, own PLANS and
     * TASKS never are, and own POIS are publishable only when the poiPublishingEnabled resource
     * flag is set. Any other own type is publishable.
     */
    private fun allowsPublishing(context: Context, query: RepositoryQuery): Boolean {
        val ownContent = RepositoryManager.instance(context).utils()
            .isOwnContentRepositoryType(query.type)

        // Own POIs can only be published if enabled by resource configuration
        if (ownContent && query.type == Repository.Type.POIS
            && !context.resources.getBoolean(ResourceIds.poiPublishingEnabled)
        ) {
            return false
        }
        if (ownContent && query.type == Repository.Type.ROUTES) {
            return true
        }
        if (ownContent && query.type == Repository.Type.PLANS) {
            return false
        }
        if (ownContent && query.type == Repository.Type.TASKS) {
            return false
        }
        return ownContent
    }

    /**
     * Helper method for generating the tasks isOpen filter setting.
     * Will return null if the given query is not of type [Repository.Type.TASKS].
     *
     * @param context the context
     * @param query the [RepositoryQuery]
     *
     * @return the `FilterSetting` instance for the open tasks filter or `null`
     */
    private fun createOpenTaskFilterSetting(context: Context, query: RepositoryQuery): FilterSetting? {
        // The isOpen setting exists only for TASKS. For every other type the result is null.
        if (query.type != Repository.Type.TASKS) {
            return null
        }

        // MULTI_VALUE with a MULTI_SELECT group and a single "true" value makes this an on/off
        // checkbox: selected means isOpen=true, and unselected sends no restriction.
        return FilterSetting.builder()
            .name(FILTER_SETTING_NAME_IS_OPEN)
            .filter(
                Filter.builder()
                    .type(Parameter.Type.MULTI_VALUE)
                    .build()
            )
            .ui(
                FilterUI.builder()
                    .values(
                        listOf(
                            FilterValue.builder()
                                .title(context.getString(StringResources.filterOpenTasks))
                                .value("true")
                                .build()
                        )
                    )
                    .type(FilterUI.Type.SELECT)
                    .group(
                        FilterUIGroup.builder()
                            .title(context.getString(StringResources.filterGroupProperties))
                            .name("properties")
                            .type(FilterUIGroup.Type.MULTI_SELECT)
                            .build()
                    )
                    .build()
            )
            .build()
    }

}
