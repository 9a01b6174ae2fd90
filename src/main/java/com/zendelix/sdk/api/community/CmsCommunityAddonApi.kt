package com.zendelix.sdk.api.community

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.api.NoActiveSessionException
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.community.CmsCommunityAddonModule
import com.zendelix.sdk.objects.community.authentication.AuthenticateResponse
import com.zendelix.sdk.objects.community.authentication.Session
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.sdk.objects.ooi.verbose.User

/**
 * Community add-on endpoints for facilities, tasks, responsibles and the logon organization. Load,
 * create, update and delete go through the synchronization API, so they share its caching defaults
 * and token handling.
 */
internal class CmsCommunityAddonApi(oa: OABase, configuration: Configuration) :
    BaseApi(oa, configuration), CmsCommunityAddonModule {

    /**
     * Requires a user session. The list is cached with the UPDATE policy and may be served up to
     * 1800 seconds stale.
     */
    override fun fetchResponsibles(): BaseRequest<List<User>> {
        return RequestFactory.createSessionBasedRequest(getOA()) { session ->
            createBaseRequest(
                createFetchResponsiblesRequest(session.token),
                object : TypeReference<List<User>>() {},
                CachingOptions.builder()
                    .policy(CachingOptions.Policy.UPDATE)
                    .maxStale(1800)
                    .build()
            )
        }
    }

    /**
     * The returned session replaces the current one through the user API, so later requests carry
     * the new logon organization.
     */
    override fun setLogonOrganization(logonOrganizationId: String): BaseRequest<Session> {
        // The optional-session variant is used, but a missing session still fails here with
        // NoActiveSessionException rather than sending an unauthenticated request.
        return RequestFactory.createOptionalSessionBasedRequest(getOA()) { session ->
            if (session == null) {
                throw NoActiveSessionException()
            }
            // The server answers with a list; only its single element is used as the new session.
            val updateLogonOrgRequest = RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createSetLogonOrganizationRequest(logonOrganizationId, session.token),
                    object : TypeReference<AuthenticateResponse>() {}, defaultCachingOptions
                )
            )

            // The update request is handed over rather than executed here, so the session is
            // replaced only when the caller runs the returned request.
            communityUserApi.handleSessionUpdate(
                session.username, updateLogonOrgRequest
            )
        }
    }

    /**
     * Loads the IDs of the {@link Facility}s owned by the user associated with the session.
     */
    override fun loadFacilityIds(): BaseRequest<IdListAnswer> {
        return communitySynchronizationApi.loadContentIds(OoiType.FACILITY)
    }

    /**
     * Loads the IDs of the {@link Task}s owned by the user associated with the session.
     */
    override fun loadTaskIds(): BaseRequest<IdListAnswer> {
        return communitySynchronizationApi.loadContentIds(OoiType.TASK)
    }

    /**
     * Loads the [Facility]s with the corresponding IDs from the server specified in the current {@link Configuration}.
     *
     * @param ids IDs of the {@link Facility}s to load.
     */
    override fun loadFacilities(ids: List<String>): BaseRequest<List<Facility>> {
        return communitySynchronizationApi.loadOoisWithToken(ids) { modules, idList ->
            modules.loadFacilities(idList)
        }
    }

    /**
     * Loads the [Task]s with the corresponding IDs from the server specified in the current {@link Configuration}.
     *
     * @param ids IDs of the {@link Task}s to load.
     */
    override fun loadTasks(ids: List<String>): BaseRequest<List<Task>> {
        return communitySynchronizationApi.loadOoisWithToken(ids) { modules, idList ->
            modules.loadTasks(idList)
        }
    }

    /**
     * Creates a new {@link Facility} on the currently configured server. This method requires a user session.
     *
     * @param json the data for the new facility
     */
    override fun createFacility(json: ObjectNode): BaseRequest<Facility> {
        // The server returns the created facility wrapped in a list, and only the single element
        // is passed on.
        return RequestFactory.createSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    communitySynchronizationApi.createPostContentRequest(
                        OoiType.FACILITY,
                        json, session.token
                    ),
                    object : TypeReference<List<Facility>>() {}, defaultCachingOptions
                )
            )
        }
    }

    /**
     * Updates an existing {@link Facility} on the currently configured server. This method requires a user session.
     *
     * @param id the ID of the facility, if unsure query your owned facility ids with {@link .loadFacilityIds}
     * @param json the new data for this facility
     */
    override fun updateFacility(id: String, json: ObjectNode): BaseRequest<Facility> {
        // Like createFacility, this is a PUT to the given id, and the single element of the list
        // answer is returned.
        return RequestFactory.createSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    communitySynchronizationApi.createPutContentRequest(
                        OoiType.FACILITY,
                        id, json, session.token
                    ),
                    object : TypeReference<List<Facility>>() {}, defaultCachingOptions
                )
            )
        }
    }

    /**
     * Deletes an existing {@link Facility} on the currently configured server. This method requires a user session.
     *
     * @param id the ID of the facility, if unsure query your owned facility ids with {@link .loadFacilityIds}
     */
    override fun deleteFacility(id: String): BaseRequest<Unit> {
        return communitySynchronizationApi.deleteContentRequest(OoiType.FACILITY, id)
    }

    /**
     * Creates a new {@link Task} on the currently configured server. This method requires a user session.
     *
     * @param json the data for the new task
     */
    override fun createTask(json: ObjectNode): BaseRequest<Task> {
        // Same flow as createFacility, but with the TASK content type.
        return RequestFactory.createSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    communitySynchronizationApi.createPostContentRequest(
                        OoiType.TASK,
                        json, session.token
                    ),
                    object : TypeReference<List<Task>>() {}, defaultCachingOptions
                )
            )
        }
    }

    /**
     * Updates an existing {@link Task} on the currently configured server. This method requires a user session.
     *
     * @param id the ID of the task, if unsure query your owned task ids with {@link .loadTaskIds}
     * @param json the new data for this task
     */
    override fun updateTask(id: String, json: ObjectNode): BaseRequest<Task> {
        // Same flow as updateFacility, but with the TASK content type.
        return RequestFactory.createSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    communitySynchronizationApi.createPutContentRequest(
                        OoiType.TASK,
                        id, json, session.token
                    ),
                    object : TypeReference<List<Task>>() {}, defaultCachingOptions
                )
            )
        }
    }

    /**
     * Deletes an existing {@link Task} on the currently configured server. This method requires a user session.
     *
     * @param id the ID of the task, if unsure query your owned task ids with {@link .loadTaskIds}
     */
    override fun deleteTask(id: String): BaseRequest<Unit> {
        return communitySynchronizationApi.deleteContentRequest(OoiType.TASK, id)
    }

    /**
     * The base URI is built with false here, unlike the challenges requests, which use the default
     * builder. The path is fixed and does not include the project id.
     */
    private fun createFetchResponsiblesRequest(userToken: String): okhttp3.Request {
        val builder = getBaseUriBuilder(false)
            .appendPath("cms")
            .appendPath("alpcms")
            .appendPath("facility")
            .appendPath("responsibles")
        return createHttpGet(builder, RequestFactory.createHeaders(userToken))
    }

    private fun createSetLogonOrganizationRequest(
        logonOrganizationId: String, token: String
    ): okhttp3.Request {

        // The path includes the configured project id, and the organization id is sent as the
        // logonOrgId query parameter over GET.
        val builder = getBaseUriBuilder(false)
            .appendPath("cms")
            .appendPath(configuration.projectId)
            .appendPath("setLogonOrg")
            .appendQueryParameter("logonOrgId", logonOrganizationId)

        return createHttpGet(builder, RequestFactory.createHeaders(token))
    }

    /**
     * Keeps this API's cache behaviour identical to the synchronization API it calls for most
     * operations.
     */
    override val defaultCachingOptions: CachingOptions get() {
        // Delegate the caching options to our synchronization API
        return communitySynchronizationApi.defaultCachingOptions
    }

    // Helper

    private val communitySynchronizationApi: CommunitySynchronizationApi
        get() = getOA().community().synchronization() as CommunitySynchronizationApi

    /**
     * The API is looked up on every access and cast to the concrete class, so a module that is not
     * CommunityUserApi fails here with ClassCastException.
     */
    private val communityUserApi: CommunityUserApi
        get() = getOA().community().user() as CommunityUserApi
}
