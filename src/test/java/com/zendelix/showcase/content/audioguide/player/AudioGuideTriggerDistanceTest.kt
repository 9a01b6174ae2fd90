package com.zendelix.showcase.content.audioguide.player

import android.app.Application
import app.extensions.notificationDistanceOf
import app.fennolio.filterAudioGuideImages
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.map.MapQuery
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.pointAtStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.server.ContentServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AudioGuideTriggerDistanceTest {

    private val server = ContentServer()

    @After
    fun stopServer() = server.stop()

    @Test
    fun theGuidesAroundMeAreOnlyTheStoriesWithAudioEachWithItsTriggerDistance() {
        val context = RuntimeEnvironment.getApplication()
        pointAtStandIn(context, server)
        val oa = OAX(context)
        val valley = MapQuery.builder().boundingBox(ApiLocation(47.2, 10.4), ApiLocation(47.4, 10.7)).build()

        val guides = oa.map().loadAudioGuides(valley).sync()!!
        assertEquals(listOf("Waterfall Viewpoint"), guides.map { it.title })
        // A delta of 0.0 asks for exact equality.
        assertEquals(120.0, guides.single().notificationDistanceOf(), 0.0)
        assertEquals("https://example.invalid/audio/falls.mp3", guides.single().filterAudioGuideImages()!!.single().audioInfo.audioFile)

        // Without a distance of its own a story starts within 50 m.
        assertEquals(50.0, oa.contents().loadOois(listOf("1001")).sync()!!.single().notificationDistanceOf(), 0.0)
    }
}
