/*
 * Checks tasks. A task with only a title and text is refused, and one given a point is created and
 * synchronised. The server side is then read through cms().communityAddon(): first the task ids,
 * then the tasks themselves. single() fails unless exactly one task is there.
 */
package com.zendelix.sdk.api.sync

import android.app.Application
import android.os.Bundle
import com.zendelix.sdk.deviceKeyStoreAndServerRule
import com.zendelix.sdk.initializedRepositories
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.sdk.signInAsDemoUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.server.ContentServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TaskSyncTest {

    private val server = ContentServer()

    @get:Rule
    val deviceKeyStoreAndServer = deviceKeyStoreAndServerRule(server)

    @Test
    fun aTaskAtAPlaceReachesTheOrganisationAndOneWithoutAnchorIsRefused() {
        val context = RuntimeEnvironment.getApplication()
        val oa = signInAsDemoUser(context, server)
        @Suppress("UNCHECKED_CAST")
        val tasks = initializedRepositories(context).getRepositoryByType(Repository.Type.TASKS) as Repository<Task>
        val args = Bundle().apply { putString("title", "Signpost fallen"); putString("text", "Pole broken at the fork") }

        // A task needs a place or a related object.
        assertNull(tasks.create(tasks.newItem(args)))
        // Only a point is added to the same arguments. Both results are unwrapped because create
        // returns null on refusal and sync() gives a nullable item.
        tasks.create(tasks.newItem(args).newBuilder().point(ApiLocation(47.27, 10.53)).build())!!.sync()!!
        assertNull(tasks.sync(SyncTrigger.USER, false))

        val ids = oa.cms().communityAddon().loadTaskIds().sync()!!.ids
        val onServer = oa.cms().communityAddon().loadTasks(ids).sync()!!.single()
        assertEquals("Signpost fallen", onServer.title)
        // The latitude is a Double, so it is compared with a tolerance of 1e-6 rather than
        // exactly.
        assertEquals(47.27, onServer.point.latitude, 1e-6)
    }
}
