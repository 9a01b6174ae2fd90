package com.zendelix.sdk

import android.app.Application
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
class ProjectMenusTest {

    private val server = ContentServer()

    @After
    fun stopServer() = server.stop()

    @Test
    fun projectMenusComeFromTheServerChosenInTheDeveloperSettings() {
        val context = RuntimeEnvironment.getApplication()
        // The override is written to the default preferences before OAX is created.
        pointAtStandIn(context, server)

        val menus = OAX(context).project().loadMenus().sync()!!

        assertEquals(listOf("Map", "Discover", "Website"), menus.map { it.title })
    }
}
