package com.zendelix.sdk.api.sync

import android.app.Application
import android.os.Bundle
import com.zendelix.sdk.deviceKeyStoreAndServerRule
import com.zendelix.sdk.initializedRepositories
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.signInAsDemoUser
import com.zendelix.sdk.utils.BundleUtils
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
class PoiSyncTest {

    private val server = ContentServer()

    @get:Rule
    val deviceKeyStoreAndServer = deviceKeyStoreAndServerRule(server)

    @Test
    fun aNewPoiWithItsLocationReachesTheServerAndAnEditFollows() {
        val context = RuntimeEnvironment.getApplication()
        val oa = signInAsDemoUser(context, server)
        @Suppress("UNCHECKED_CAST")
        val pois = initializedRepositories(context).getRepositoryByType(Repository.Type.POIS) as Repository<Poi>

        val args = Bundle().apply { putString("title", "Bench by the Lake"); BundleUtils.put(this, "location", ApiLocation(47.26, 10.52)) }
        val local = pois.create(pois.newItem(args))!!.sync()!!
        assertNull(pois.sync(SyncTrigger.USER, false))

        val id = pois.load(local.getLocalId()).sync()!!.getBackendId()!!
        val onServer = oa.contents().loadPois(listOf(id)).sync()!!.single()
        assertEquals("Bench by the Lake", onServer.title)
        assertEquals(47.26, onServer.point.latitude, 1e-6)

        pois.tryUpdate(onServer.newBuilder().title("Bench at the Shore").build()).sync()
        assertNull(pois.sync(SyncTrigger.USER, false))
        assertEquals("Bench at the Shore", oa.contents().loadPois(listOf(id)).sync()!!.single().title)
    }
}
