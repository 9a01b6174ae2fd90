/*
 * Points the SDK at a ContentServer and checks loadForecast. A non-numeric id and an empty id both
 * fail. A numeric id returns the forecast, whose for.title names the place.
 */
package com.zendelix.sdk.api.weather

import android.app.Application
import com.zendelix.sdk.OAX
import com.zendelix.sdk.pointAtStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.server.ContentServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WeatherApiTest {

    private val server = ContentServer()

    @After
    fun stopServer() = server.stop()

    @Test
    fun aForecastIsAskedOnlyForANumericId() {
        val context = RuntimeEnvironment.getApplication()
        pointAtStandIn(context, server)
        val weather = OAX(context).weather()

        assertTrue(weather.loadForecast("hut-1").syncResult().isFailure)
        assertTrue(weather.loadForecast("").syncResult().isFailure)
        // for is a Kotlin keyword, hence the backquotes.
        assertEquals("Alpine Hut", weather.loadForecast("3001").sync()!!.`for`.title)
    }
}
