/*
 * Calls DeepLinkHandler's parsing helpers directly with literal strings, Bundles and Intents,
 * without an activity. Each test pairs a well-formed input with variants that must be rejected.
 */
package app.shell

import android.app.Application
import android.content.Intent
import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeepLinkParsingTest {

    @Test
    fun webMapLinksGiveTargetAndCameraOnlyInTheirExpectedForms() {
        // The target is read from the wt=(lat,lon) part, and a # before the camera part is
        // accepted.
        val target = DeepLinkHandler.parseWtLocation("wt=(47.1,10.2)#zc=(12,10.2,47.1)")
        assertEquals(47.1, target.latitude, 0.0)
        assertEquals(10.2, target.longitude, 0.0)
        // The same text joined with & instead of # yields null, as does a null input.
        assertNull(DeepLinkHandler.parseWtLocation("wt=(47.1,10.2)&zc=(12,10.2,47.1)"))
        assertNull(DeepLinkHandler.parseWtLocation(null))

        // The order inside zc=(...) is zoom, then longitude, then latitude.
        val camera = DeepLinkHandler.parseZcCamera("zc=(12,10.2,47.1)")
        assertEquals(12.0, camera.zoom, 0.0)
        assertEquals(47.1, camera.target!!.latitude, 0.0)
        assertEquals(10.2, camera.target!!.longitude, 0.0)
        assertNull(DeepLinkHandler.parseZcCamera("wt=(47.1,10.2)"))
    }

    @Test
    fun aSearchCameraNeedsLatLonAndZoomAndABadBboxWinsOverThem() {
        val place = Bundle().apply { putDouble("lat", 47.0); putDouble("lon", 11.0) }
        // Latitude and longitude alone give no camera; a zoom is also needed.
        assertNull(DeepLinkHandler.cameraFromBundle(null, place))
        place.putDouble("zoom", 9.0)
        assertEquals(9.0, DeepLinkHandler.cameraFromBundle(null, place).zoom, 0.0)
        place.putDoubleArray("bbox", doubleArrayOf(1.0, 2.0, 3.0))
        // A three-value bbox makes the result null even though lat, lon and zoom are all set.
        assertNull(DeepLinkHandler.cameraFromBundle(null, place))
    }

    @Test
    fun flagsMustAllBeSetAndExtrasCarryTheAction() {
        // Flags 0b0110 set bits 1 and 2.
        val intent = Intent("some.ACTION").setFlags(0b0110)
        assertTrue(DeepLinkHandler.hasFlag(intent, 0b0010))
        // 0b0010 lies within 0b0110, but 0b1010 also needs bit 3, which is unset, so only the
        // first check passes.
        assertFalse(DeepLinkHandler.hasFlag(intent, 0b1010))
        // The intent's action is copied into the returned extras under "intent_action".
        assertEquals("some.ACTION", DeepLinkHandler.extrasWithAction(intent).getString("intent_action"))
    }
}
