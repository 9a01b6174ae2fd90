package com.zendelix.navigation.matching

import android.app.Application
import android.location.Location
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RouteMatcherTest {

    // A path from 10.50 to 10.51 and then a street to 10.52, due east along latitude 47.25.
    private fun route() = ObjectMappers.getSharedMapper().readValue(
        """{"type":"FeatureCollection","features":[
        {"type":"Feature","geometry":{"type":"LineString","coordinates":[[10.500,47.25],[10.505,47.25],[10.510,47.25]]},"properties":{"waytype":"path"}},
        {"type":"Feature","geometry":{"type":"LineString","coordinates":[[10.510,47.25],[10.515,47.25],[10.520,47.25]]},"properties":{"waytype":"street"}}]}""",
        GeoJsonFeatureCollection::class.java
    )

    private fun at(lat: Double, lng: Double) = Location("gps").apply { latitude = lat; longitude = lng }

    @Test
    fun aWalkerOnTheRouteIsOnRouteAndOffRouteOnceFarAway() {
        val matcher = RouteMatcher(route())

        val start = matcher.match(at(47.2501, 10.502))
        assertTrue(start.onRoute)
        assertEquals(0, start.featureIndex)

        val away = matcher.match(at(47.26, 10.505))
        assertFalse(away.isMatch)
        assertTrue(away.wasOnRoute)
        assertNotNull(away.offRouteSinceMillis)

        val back = matcher.match(at(47.2501, 10.508))
        assertTrue(back.isMatch)
        assertFalse(back.onRoute)
    }

    @Test
    fun theSameDistanceBesideAPathMatchesButBesideAStreetDoesNot() {
        // 0.00025 degrees of latitude are about 28 m: within 32 m on a path, beyond 16 m on a street.
        assertTrue(RouteMatcher(route()).match(at(47.25025, 10.505)).isMatch)
        val besideStreet = RouteMatcher(route()).match(at(47.25025, 10.515))
        assertFalse(besideStreet.isMatch)
        assertEquals(1, besideStreet.featureIndex)
    }
}
