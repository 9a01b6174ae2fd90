/*
 * Checks IntentFactory's output by unwrapping each result's EXTRA_INTENT, since each factory
 * result carries the real intent inside another. Locations must put latitude first in the geo URI
 * and in wt, but longitude first in the zc fragment. Shared files must go through the app's
 * FileProvider authority, and a file outside the shared folders yields null.
 */
package com.zendelix.showcase

import android.app.Application
import android.content.Intent
import android.net.Uri
import com.zendelix.sdk.objects.ApiLocation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class IntentFactoryTest {

    private val context = RuntimeEnvironment.getApplication()

    @Suppress("DEPRECATION")
    private fun Intent.wrapped() = getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!

    @Test
    fun navigationAndSharedLocationsKeepLatitudeAndLongitudeApart() {
        val point = ApiLocation(47.5, 10.2)

        assertEquals(Uri.parse("geo:47.5,10.2?q=47.5,10.2"), IntentFactory.createNavigationIntent(context, point).wrapped().data)
        // For 47.5, 10.2 and 12: wt=(47.5,10.2), then #zc=12,10.2,47.5, with the 12 passed in,
        // then longitude, then latitude.
        assertEquals("https://www.zendelix.com/map?wt=(47.5,10.2)#zc=12,10.2,47.5",
            IntentFactory.createShareLocationIntent(context, point, 12, "Here").wrapped().getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun sharedFilesGoThroughTheFileProviderAndFilesOutsideItAreRefused() {
        val one = File(context.cacheDir, "a.gpx").apply { writeText("a") }
        val two = File(context.filesDir, "b.gpx").apply { writeText("b") }

        val single = IntentFactory.createShareFilesIntent(context, listOf(one), "Share").wrapped()
        assertEquals(Intent.ACTION_SEND, single.action)
        @Suppress("DEPRECATION")
        assertEquals("com.zendelix.gozo.files", single.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.authority)

        val both = IntentFactory.createShareFilesIntent(context, listOf(one, two), "Share").wrapped()
        // Two files switch the action from ACTION_SEND to ACTION_SEND_MULTIPLE and put both URIs
        // in an EXTRA_STREAM list.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, both.action)
        @Suppress("DEPRECATION")
        assertEquals(2, both.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.size)

        // A file directly in dataDir lies outside both cacheDir and filesDir, and for it no share
        // intent is made.
        assertNull(IntentFactory.createShareFileIntent(context, File(context.dataDir, "outside.gpx").apply { writeText("c") }, null, "Share"))
    }
}
