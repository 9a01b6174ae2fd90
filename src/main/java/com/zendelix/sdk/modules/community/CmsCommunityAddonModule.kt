package com.zendelix.sdk.modules.community

import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.objects.community.authentication.Session
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.sdk.objects.ooi.verbose.User
import kotlin.Unit

/**
 * Methods for the optional CMS and community addon modules.
 */
interface CmsCommunityAddonModule : BaseModule {

    /**
     * @suppress
     */
    fun setLogonOrganization(logonOrganizationId: String): BaseRequest<Session>

    /**
     * @suppress
     */
    fun updateTask(id: String, json: ObjectNode): BaseRequest<Task>

    /**
     * @suppress
     */
    fun loadTasks(ids: List<String>): BaseRequest<List<Task>>

    /**
     * @suppress
     */
    fun loadTaskIds(): BaseRequest<IdListAnswer>

    /**
     * @suppress
     */
    fun deleteTask(id: String): BaseRequest<Unit>

    /**
     * @suppress
     */
    fun createTask(json: ObjectNode): BaseRequest<Task>

    /**
     * @suppress
     */
    fun updateFacility(id: String, json: ObjectNode): BaseRequest<Facility>

    /**
     * @suppress
     */
    fun loadFacilities(ids: List<String>): BaseRequest<List<Facility>>

    /**
     * @suppress
     */
    fun loadFacilityIds(): BaseRequest<IdListAnswer>

    /**
     * @suppress
     */
    fun deleteFacility(id: String): BaseRequest<Unit>

    /**
     * @suppress
     */
    fun createFacility(json: ObjectNode): BaseRequest<Facility>

    /**
     * @suppress
     */
    fun fetchResponsibles(): BaseRequest<List<User>>

}
