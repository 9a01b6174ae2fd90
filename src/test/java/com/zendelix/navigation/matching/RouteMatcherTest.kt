package com.zendelix.navigation.matching

import android.app.Application
import android.location.Location
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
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

    @Test
    fun aWalkerFollowingARouteSouthIsNotHeldToWalkTheWrongWayButOneWalkingNorthOnItIs() {
        // A path due south, drifting a little west: the route's bearing reads about -178 degrees.
        val south = ObjectMappers.getSharedMapper().readValue(
            """{"type":"FeatureCollection","features":[
            {"type":"Feature","geometry":{"type":"LineString","coordinates":[[10.5005,47.26],[10.500,47.25],[10.4995,47.24]]},"properties":{"waytype":"path"}}]}""",
            GeoJsonFeatureCollection::class.java
        )
        fun walking(lat: Double, lng: Double, heading: Float) = at(lat, lng).apply { bearing = heading; speed = 1.5f }

        // Heading 179 degrees along the route is its direction.
        val following = RouteMatcher(south)
        following.match(walking(47.258, 10.5004, 179f))
        assertNull(following.match(walking(47.256, 10.5003, 179f)).wrongDirectionSinceMillis)

        // Heading north against it, with a fix that has a horizontal accuracy but no bearing accuracy, as most have.
        val against = RouteMatcher(south)
        against.match(walking(47.245, 10.49975, 0f).apply { accuracy = 5f })
        assertNotNull(against.match(walking(47.248, 10.4999, 0f).apply { accuracy = 5f }).wrongDirectionSinceMillis)
    }
}
