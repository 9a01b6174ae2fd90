package app.fragments

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import app.categorypicker.CategoryPickerFragment
import com.zendelix.framework.views.FloatingLabelLayout
import com.zendelix.framework.views.SelectionButton
import com.zendelix.gozo.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.allFragments
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.query.PoisRepositoryQuery
import com.zendelix.sdk.idleUntil
import com.zendelix.sdk.idleUntilSynced
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.signInWithSyncedProfile
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.newPoiEditorFromPlannerMap
import com.zendelix.showcase.clickOnceShown
import com.zendelix.showcase.myPageOfSignedInDemoUser
import com.zendelix.showcase.screenShown
import com.zendelix.showcase.viewShowing
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditPoiTest {

    private val app = RuntimeEnvironment.getApplication() as StandInServerApplication

    @After
    fun stopServer() = app.server.stop()

    @Test
    fun aPoiTypedIntoTheEditorFromTheMapIsListedInMyPlacesAndSynced() {
        signInWithSyncedProfile(app)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The planner's map shows a callout for a place the user picked on it; it offers to create a POI there.
        val editor = newPoiEditorFromPlannerMap(activity)
        // The category button opens the picker with the POI categories; the user picks "Viewpoint".
        editor.requireView().findViewById<View>(R.id.button_poi_category).performClick()
        // A lambda rather than a value, so each poll searches the fragments again until the picker
        // has appeared.
        val picker = { allFragments(activity.supportFragmentManager).filterIsInstance<CategoryPickerFragment>().firstOrNull()?.view }
        idleUntil { picker()?.let { viewShowing(it, "Viewpoint") } != null }
        assertNotNull(viewShowing(picker()!!, "Sight"))
        // Walks up from the label to the first ancestor with a click listener, since the text view
        // itself need not take clicks; first throws if no ancestor has one.
        generateSequence(viewShowing(picker()!!, "Viewpoint")) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        // The sub text reading Viewpoint shows that the picker's choice reached the editor's
        // button.
        idleUntil { editor.requireView().findViewById<SelectionButton>(R.id.button_poi_category).getSubText()?.toString() == "Viewpoint" }
        editor.requireView().findViewById<FloatingLabelLayout>(R.id.edit_title).editText!!.setText("Heron Lookout")
        editor.requireView().findViewById<Button>(R.id.button_left).performClick()
        val pois = RepositoryManager.instance(app).pois
        // Loads every stored POI with an empty query and keeps those with the new title; orEmpty
        // treats a null answer as none.
        val stored = { pois.loadPois(PoisRepositoryQuery.builder().build()).sync().orEmpty().filter { it.title == "Heron Lookout" } }
        idleUntil { stored().isNotEmpty() }
        // single fails unless exactly one POI has the title, and its latitude must be 47.26 within
        // 1e-6.
        assertEquals(47.26, stored().single().point.latitude, 1e-6)

        // My Page's My places opens on its "All" list, which lists the new POI; its "My downloads" tab shows the
        // user's downloads (none yet) in place of it.
        val myPage = myPageOfSignedInDemoUser(app)
        clickOnceShown(myPage, app.getString(R.string.community_myPois))
        val myPois = screenShown<MapSearchFragment>(activity = myPage.requireActivity())!!
        val tabs = myPois.getTabLayout()!!
        // The tab labels are read in order, so a reordering fails too.
        assertEquals(listOf("All", "My downloads"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // Returns the view only while it is actually shown, so a row hidden in another tab doesn't
        // count.
        val shownText = { text: String -> viewShowing(myPois.requireView(), text)?.takeIf { it.isShown } }
        idleUntil { shownText("Heron Lookout") != null }
        // A screenshot is written only when the screenshot system property names a path; its
        // parent folders are created first.
        System.getProperty("screenshot")?.let { path ->
            val root = myPois.requireActivity().window.decorView.rootView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // For PNG, Bitmap.compress ignores the quality value, so the 100 has no effect.
            File(path).apply { absoluteFile.parentFile?.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        assertNotNull(shownText("Heron Lookout"))
        // A search typed with a bracket ("heron (") runs: the list says it has no such place.
        myPois.searchView.show()
        idleUntil { myPois.searchView.editText.isShown }
        myPois.searchView.editText.setText("heron (")
        // An editor action of IME_ACTION_SEARCH acts as the keyboard's search key.
        myPois.searchView.editText.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        idleUntil { shownText(app.getString(R.string.myPois_empty_title)) != null }
        assertNotNull(shownText(app.getString(R.string.myPois_empty_title)))
        (viewShowing(myPois.requireView(), "My downloads")!!.parent as View).performClick()
        idleUntil { shownText(app.getString(R.string.mypage_downloads_nothingfound_title)) != null }
        assertNotNull(shownText(app.getString(R.string.mypage_downloads_nothingfound_title)))
        // On the downloads tab the new POI must no longer be shown.
        assertNull(shownText("Heron Lookout"))

        // The new POI goes out with the app's next sync, which the test asks for as a user does.
        val oa = OAX(app)
        // Asks the server for the user's synced POI ids, loads those POIs, and formats each as
        // title and category in brackets.
        fun onServer() = oa.contents().loadPois(oa.communityX().synchronization().loadPoiIds().sync()!!.ids).sync().orEmpty().map { it.title + " (" + it.category?.title + ")" }
        // Waits until the server list holds the new POI; the equality below then also requires it
        // to be the only one.
        idleUntilSynced(app, Repository.Type.POIS) { "Heron Lookout (Viewpoint)" in onServer() }
        assertEquals(listOf("Heron Lookout (Viewpoint)"), onServer())
    }
}
