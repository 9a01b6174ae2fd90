package app.fragments

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.gozo.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.idleUntil
import com.zendelix.sdk.idleUntilSynced
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.clickOnceShown
import com.zendelix.showcase.myPageOfSignedInDemoUser
import com.zendelix.showcase.pressBack
import com.zendelix.showcase.screenShown
import com.zendelix.showcase.viewShowing
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * A track the signed-in user has on the server, recorded on another device, opens from My Page › My tracks with its content.
 * The list has one Filter row, with its chips, on opening and after the track's page and Back.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class SyncedTrackPageTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun aTrackTheUserRecordedOnAnotherDeviceOpensFromMyTracksWithItsContent() {
        val app = RuntimeEnvironment.getApplication()
        val page = myPageOfSignedInDemoUser(app)

        // The user's other device uploads a recorded track, as the app's track sync does.
        val track = ObjectMapper().readTree("""{"title": "Evening Ride", "point": [10.51, 47.26],
            "category": {"id": "c-track-bike", "title": "Cycling", "ooiType": "track"},
            "geoJson": {"type": "LineString", "coordinates": [[10.50, 47.25, 540], [10.52, 47.26, 575], [10.53, 47.27, 600]]}}""")
        OAX(app).communityX().synchronization().createTrack(track as ObjectNode).sync()

        clickOnceShown(page, app.getString(R.string.community_myTracks))
        val tracks = screenShown<MapSearchFragment>(page.requireActivity())!!
        idleUntilSynced(app, Repository.Type.TRACKS) { viewShowing(tracks.requireView(), "Evening Ride")?.isShown == true }
        // One Filter row under the tabs, with the chips of the user's tracks' categories (each row with the texts it shows).
        fun texts(view: View): List<String> = if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else listOfNotNull((view as? TextView)?.takeIf { it.isShown }?.text?.toString())
        fun filterRows() = tracks.view?.findViewById<ViewGroup>(R.id.filter_panel_container)?.let { rows -> (0 until rows.childCount).map { texts(rows.getChildAt(it)) } }
        val chips = listOf(listOf("Cycling (1)", "Hiking (1)", "Filter"))
        idleUntil { filterRows() == chips }
        assertEquals(chips, filterRows())
        generateSequence(viewShowing(tracks.requireView(), "Evening Ride")) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        val trackPage = screenShown<OoiDetailsFragment>(page.requireActivity())!!
        idleUntil { trackPage.detailed != null }
        assertEquals("Evening Ride", trackPage.detailed?.title)
        assertEquals(3, (trackPage.detailed as com.zendelix.sdk.objects.ooi.verbose.Track).geoJson.joinedCoordinates().size)

        pressBack(page.requireActivity())
        idleUntil { tracks.view?.isShown == true && filterRows() == chips }
        assertEquals(chips, filterRows())
    }
}
