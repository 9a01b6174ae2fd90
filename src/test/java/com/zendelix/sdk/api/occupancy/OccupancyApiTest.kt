package com.zendelix.sdk.api.occupancy

import android.app.Application
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet
import com.zendelix.sdk.pointAtStandIn
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.server.ContentServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OccupancyApiTest {

    private val server = ContentServer()

    @After
    fun stopServer() = server.stop()

    @Test
    fun withoutASignedInUserNoOccupancyIsLoaded() {
        val context = RuntimeEnvironment.getApplication()
        pointAtStandIn(context, server)
        val oax = OAX(context)
        // Loading the snippet needs no session. The cast fails the test if 2002 does not come back
        // as a TourSnippet.
        val summitTrail = oax.contents().loadOoiSnippet("2002", OoiType.TOUR).sync() as TourSnippet

        // The occupancy request for the same tour fails because no one has logged in.
        assertTrue(oax.occupancy().loadOccupancy(summitTrail).syncResult().isFailure)
    }
}
