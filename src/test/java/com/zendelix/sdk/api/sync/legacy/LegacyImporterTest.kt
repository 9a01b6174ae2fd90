/*
 * Checks that LegacyImporter carries a tour's season across. A legacy JSON file for one routing
 * tour is written into the app's Oois folder, and importRoutingTours moves it into the routes
 * repository. The one route found afterwards must have October and November set to YES and
 * December to NO.
 */
package com.zendelix.sdk.api.sync.legacy

import android.app.Application
import com.zendelix.sdk.api.sync.query.RoutesRepositoryQuery
import com.zendelix.sdk.deviceKeyStoreAndServerRule
import com.zendelix.sdk.initializedRepositories
import com.zendelix.sdk.objects.ooi.Season
import com.zendelix.sdk.signInAsDemoUser
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.server.ContentServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LegacyImporterTest {

    private val server = ContentServer()

    @get:Rule
    val deviceKeyStoreAndServer = deviceKeyStoreAndServerRule(server)

    @Test
    fun aLegacyTourKeepsItsSeasonMonths() {
        val context = RuntimeEnvironment.getApplication()
        val oa = signInAsDemoUser(context, server)
        val repositories = initializedRepositories(context)
        // The GeoJSON line is embedded as a string inside the tour JSON, so its quotes are
        // escaped; the raw string keeps the backslashes as written.
        val line = """{\"type\":\"LineString\",\"coordinates\":[[10.50,47.25],[10.51,47.26]]}"""
        File(context.filesDir, "Oois").apply { mkdirs() }.resolve("routingTour-1").writeText(
            """{"title":"Autumn Walk","activityId":"hiking","latitude":47.25,"longitude":10.50,"length":1300,"geoJson":"$line","season":{"oct":true,"nov":true}}"""
        )

        LegacyImporter(oa).importRoutingTours(repositories.routes, repositories.images)

        val routes = repositories.routes
        // The query has no filters, and single() fails unless the import made exactly one route.
        val id = routes.loadLocalIds(RoutesRepositoryQuery.builder().build()).sync()!!.ids.single()
        val season = routes.load(id).sync()!!.season!!
        assertEquals(Season.State.YES, season.october)
        assertEquals(Season.State.YES, season.november)
        assertEquals(Season.State.NO, season.december)
    }
}
