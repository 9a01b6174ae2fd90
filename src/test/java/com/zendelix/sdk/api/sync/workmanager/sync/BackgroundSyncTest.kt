package com.zendelix.sdk.api.sync.workmanager.sync

import android.app.Application
import android.os.Bundle
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.sdk.api.sync.getBackendId
import com.zendelix.sdk.api.sync.getLocalId
import com.zendelix.sdk.deviceKeyStoreAndServerRule
import com.zendelix.sdk.fullyInitializedRepositories
import com.zendelix.sdk.idleUntil
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.pointAtStandIn
import com.zendelix.sdk.utils.BundleUtils
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.server.ContentServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BackgroundSyncTest {

    private val server = ContentServer()

    @get:Rule
    val deviceKeyStoreAndServer = deviceKeyStoreAndServerRule(server)

    @Test
    fun aRequestedSyncRunsInTheBackgroundAndUploadsTheUnsyncedPoiAndAPeriodicSyncIsPlanned() {
        val context = RuntimeEnvironment.getApplication()
        pointAtStandIn(context, server)
        WorkManager.initialize(context, Configuration.Builder().build())
        val oa = OAX(context)
        oa.communityX().user().login("demo@example.invalid", "demo-pass").sync()
        val manager = fullyInitializedRepositories(context)

        val periodic = WorkManager.getInstance(context).getWorkInfosForUniqueWork("sync_manager_periodic_work_name").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, periodic.state)

        @Suppress("UNCHECKED_CAST")
        val pois = manager.getRepositoryByType(Repository.Type.POIS) as Repository<Poi>
        val args = Bundle().apply { putString("title", "Bench by the Lake"); BundleUtils.put(this, "location", ApiLocation(47.26, 10.52)) }
        val local = pois.create(pois.newItem(args))!!.sync()!!
        manager.requestSync(SyncTrigger.USER, Repository.Type.POIS)

        idleUntil(200) { pois.load(local.getLocalId()).sync()?.getBackendId() != null }
        val id = pois.load(local.getLocalId()).sync()!!.getBackendId()
        assertEquals("Bench by the Lake", oa.contents().loadPois(listOf(id!!)).sync()!!.single().title)
    }
}
