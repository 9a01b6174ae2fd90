/*
 * Checks that a route's drawn path reaches the server intact. A TourPath of four segments, two
 * with coordinates and two empty ones between them, is stored through the routes repository and
 * synchronised. The backend id found for the local id selects the content the server holds. Its
 * segments array must list exactly the ids of the two drawn legs, in their order.
 */
package com.zendelix.sdk.api.sync

import android.app.Application
import android.os.Bundle
import com.fasterxml.jackson.databind.ObjectMapper
import com.zendelix.sdk.deviceKeyStoreAndServerRule
import com.zendelix.sdk.initializedRepositories
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.ooi.Metrics
import com.zendelix.sdk.signInAsDemoUser
import com.zendelix.sdk.standInContent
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
class RouteSyncTest {

    private val server = ContentServer()

    @get:Rule
    val deviceKeyStoreAndServer = deviceKeyStoreAndServerRule(server)

    @Test
    fun aRouteReachesTheServerWithAllItsDrawnLegsAndNoneOfItsEmptyOnes() {
        val context = RuntimeEnvironment.getApplication()
        signInAsDemoUser(context, server)
        val routes = initializedRepositories(context).routes
        // leg builds one Segment from a LineString through the given points; first ends where last
        // starts, at 47.26, 10.51.
        fun leg(vararg points: ApiLocation) = Segment.builder().from(LineString.builder().coordinates(points.toList()).build()).build()
        val first = leg(ApiLocation(47.25, 10.50), ApiLocation(47.26, 10.51))
        val last = leg(ApiLocation(47.26, 10.51), ApiLocation(47.27, 10.52))
        val path = TourPath.builder().add(first).add(Segment.builder().build()).add(Segment.builder().build()).add(last).build()

        val args = Bundle().apply { putString("title", "Two legs") }
        // The length metric is taken from the path's own summary, truncated to Int, so the route's
        // metrics agree with the path it carries.
        val local = routes.create(routes.newItem(args).newBuilder().point(ApiLocation(47.25, 10.50)).path(path)
            .metrics(Metrics.builder().length(path.meta.summary.length.toInt()).build()).build())!!.sync()!!
        assertNull(routes.sync(SyncTrigger.USER, false))

        // mapLocalIdsToBackendIds answers for a set of ids; the !! asserts that the sync gave this
        // local id a backend id.
        val id = RepositoryManager.instance(context).mapLocalIdsToBackendIds(setOf(local.getLocalId()))[local.getLocalId()]!!
        val segments = ObjectMapper().readTree(standInContent(context, id)).findValue("segments")
        assertEquals(listOf(first.id, last.id), segments.map { it.path("id").asText() })
    }
}
