package com.zendelix.sdk.api.sync

import android.app.Application
import android.os.Bundle
import com.zendelix.sdk.deviceKeyStoreAndServerRule
import com.zendelix.sdk.initializedRepositories
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.RelatedOoi
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.signInAsDemoUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.server.ContentServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TeamActivitySyncTest {

    private val server = ContentServer()

    @get:Rule
    val deviceKeyStoreAndServer = deviceKeyStoreAndServerRule(server)

    @Test
    fun aJointTripFromATourIsCreatedAndAnotherOneIsJoinedAndLeft() {
        val context = RuntimeEnvironment.getApplication()
        val oa = signInAsDemoUser(context, server)
        val trips = initializedRepositories(context).teamActivities
        val tour = RelatedOoi.builder().id("2001").type(OoiType.TOUR).title("Lake Loop").build()

        val trip = trips.newItem(Bundle().apply { putString("title", "Lake Loop on Sunday") })
        trips.create(trip.newBuilder().point(ApiLocation(47.26, 10.51)).targetContent(tour).build())!!.sync()!!
        assertNull(trips.sync(SyncTrigger.USER, false))
        val mine = oa.communityX().synchronization().loadTeamActivityIds().sync()!!.ids
        assertEquals("2001", oa.communityX().synchronization().loadTeamActivities(mine).sync()!!.single().targetContent.id)

        fun joined() = "6001" in oa.communityX().synchronization().loadTeamActivityIds().sync()!!.ids
        // The queued join and leave go out with the next sync, the app's own or this one.
        trips.join("6001").sync()
        repeat(50) { if (!joined()) trips.sync(SyncTrigger.USER, false).also { Thread.sleep(100) } }
        assertTrue(joined())
        trips.leave("6001").sync()
        repeat(50) { if (joined()) trips.sync(SyncTrigger.USER, false).also { Thread.sleep(100) } }
        assertFalse(joined())
    }
}
