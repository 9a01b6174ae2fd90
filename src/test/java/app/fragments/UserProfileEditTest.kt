package app.fragments

import android.os.Looper
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.ListPopupWindow
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.categorypicker.CategoryPickerFragment
import com.fasterxml.jackson.databind.ObjectMapper
import com.zendelix.framework.views.SelectionButton
import com.zendelix.gozo.R
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.idleUntil
import com.zendelix.sdk.idleUntilSynced
import com.zendelix.sdk.signInWithSyncedProfile
import com.zendelix.sdk.standInProfile
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.clickOnceShown
import com.zendelix.showcase.framework.views.SearchToolbar
import com.zendelix.showcase.mainActivityOpening
import com.zendelix.showcase.saveScreenshot
import com.zendelix.showcase.tapView
import com.zendelix.showcase.viewShowing
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UserProfileEditTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun theEditProfileLinkOpensTheSignedInUsersProfileAndTheCountryFavouriteActivitiesQualificationsAndPlacesPickedThereAreSavedOnIt() {
        val app = RuntimeEnvironment.getApplication()
        // The returned token is what standInProfile uses later to read this user's profile from
        // the server.
        val token = signInWithSyncedProfile(app)
        // Opens a new activity on the edit deep link and waits until the editor is in the main
        // container with the first name filled in, that is, with the profile loaded. It is called
        // once at the start and once after saving.
        fun editorOpened(): UserProfileEditFragment {
            val activity = mainActivityOpening("zendelix://community/editprofile")
            val shown = { activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) }
            idleUntil { shown() is UserProfileEditFragment && shown()!!.view?.findViewById<TextView>(R.id.first_name)?.text?.isNotEmpty() == true }
            return shown() as UserProfileEditFragment
        }
        val editor = editorOpened()
        // Returns the page shown in a fragment's sub-module container, the editor's by default, or
        // null when nothing is open there. Nested pages, such as the place search under favourite
        // places, are reached by passing their parent page.
        fun subPage(page: Fragment = editor) = page.childFragmentManager.findFragmentById(R.id.fragment_container_sub_module)
        assertEquals("Dana", editor.requireView().findViewById<TextView>(R.id.first_name).text.toString())
        assertEquals("Demo", editor.requireView().findViewById<TextView>(R.id.last_name).text.toString())

        // Country is a picker: a tap drops down the whole list of countries, and the row tapped is the country set.
        val country = editor.requireView().findViewById<AutoCompleteTextView>(R.id.country)
        // The drop-down is tapped only once its adapter holds all five countries, so the popup
        // lists every one.
        idleUntil { country.adapter?.count == 5 }
        // The tap lands 10 px inside the field's top-left corner, within the field.
        tapView(country, 10f, 10f)
        val list = ReflectionHelpers.getField<ListPopupWindow>(country, "mPopup").listView!!
        val row = viewShowing(list, "Switzerland")!!
        tapView(list, row.x + row.width / 2, row.y + row.height / 2)
        assertEquals("Switzerland", country.text.toString())
        saveScreenshot(editor.requireView(), "country")

        // Favourite activities opens a list of activities over the whole page: its own title bar stands in place of the editor's.
        editor.requireView().findViewById<View>(R.id.favorite_activities).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val picker = editor.childFragmentManager.findFragmentById(R.id.fragment_container_sub_module) as CategoryPickerFragment
        idleUntil { picker.view?.let { viewShowing(it, "Cycling") } != null }
        saveScreenshot(editor.requireActivity().window.decorView, "favourite-activities")
        assertEquals(editor.requireView().height, picker.requireView().height)
        for (activity in listOf("Hiking", "Cycling")) clickOnceShown(picker, activity)

        // Back returns to the editor, which shows the picked activities; saved, they reach the profile on the server.
        editor.requireActivity().onBackPressed()
        idleUntil { editor.childFragmentManager.findFragmentById(R.id.fragment_container_sub_module) == null }
        assertNull(editor.childFragmentManager.findFragmentById(R.id.fragment_container_sub_module))
        assertTrue(editor.isVisible)
        val button = editor.requireView().findViewById<SelectionButton>(R.id.favorite_activities)
        // The row lists the activities in the order they were tapped, Hiking first.
        idleUntil { button.subText?.toString() == "Hiking, Cycling" }
        assertEquals("Hiking, Cycling", button.subText?.toString())

        // Qualifications lists the countries' qualifications by group; a region is found by the favourite places' search.
        editor.requireView().findViewById<View>(R.id.qualifications).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Each row is clicked once it is shown, in this order: the country, the group within it,
        // then the qualification.
        for (row in listOf("Austria", "Guiding", "Hiking guide")) clickOnceShown(subPage()!!, row)
        saveScreenshot(editor.requireActivity().window.decorView, "qualifications")
        editor.requireActivity().onBackPressed()
        editor.requireView().findViewById<View>(R.id.favorite_places).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val places = subPage()!!
        places.requireView().findViewById<View>(R.id.fab_add).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        subPage(places)!!.requireView().findViewById<SearchToolbar>(R.id.search_view).editText.setText("Hills")
        clickOnceShown(subPage(places)!!, "North Hills")
        // Picking the search result has to both close the nested search page and list the place on
        // the favourite places page before Back is pressed.
        idleUntil { subPage(places) == null && viewShowing(places.requireView(), "North Hills") != null }
        saveScreenshot(editor.requireActivity().window.decorView, "favourite-places")
        editor.requireActivity().onBackPressed()

        editor.requireView().findViewById<View>(R.id.button_save).performClick()
        // Each call reads the profile from the server again, so every poll of the wait below sees
        // current data.
        fun profile() = ObjectMapper().readTree(standInProfile(app, token))
        // findValue returns the first field of that name anywhere in the JSON, and the field's
        // array elements become their id texts. A missing field gives null, which never equals an
        // expected list.
        fun onServer(field: String) = profile().findValue(field)?.map { it.path("id").asText() }
        // The lists are compared in order, so the favoured sports must come back in the order the
        // activities were picked.
        val saved = mapOf("favoredSports" to listOf("c-tour-hike", "c-track-bike"), "outdoorQualifications" to listOf("q-at-hiking-guide"), "regions" to listOf("8102"))
        idleUntilSynced(app, Repository.Type.USER_PROFILE) { saved.all { (field, ids) -> onServer(field) == ids } }
        saved.forEach { (field, ids) -> assertEquals(ids, onServer(field)) }
        // The country is stored as its code under clientEdit's contact address, not as the name
        // the field shows.
        assertEquals("CH", profile().findValue("clientEdit")?.at("/contact/address/country")?.asText())

        val reopened = editorOpened().requireView()
        // Reads the sub-texts of the three selection rows in a fixed order, for comparison with
        // what was picked before saving.
        val shown = { listOf(R.id.favorite_activities, R.id.qualifications, R.id.favorite_places).map { reopened.findViewById<SelectionButton>(it).subText?.toString() } }
        idleUntil { shown() == listOf("Hiking, Cycling", "Hiking guide", "North Hills") }
        saveScreenshot(reopened.findViewById<View>(R.id.qualifications).parent as View, "reopened")
        assertEquals(listOf("Hiking, Cycling", "Hiking guide", "North Hills"), shown())
        assertEquals("Switzerland", reopened.findViewById<TextView>(R.id.country).text.toString())
    }
}
