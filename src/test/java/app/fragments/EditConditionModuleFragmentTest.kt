package app.fragments

import app.live.UserProfileLoader
import com.zendelix.showcase.tapPageMenuItem
import android.view.View
import android.widget.EditText
import com.zendelix.gozo.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.allFragments
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncUtils
import com.zendelix.sdk.api.sync.getBackendId
import com.zendelix.sdk.api.sync.getLocalId
import com.zendelix.sdk.standInContent
import com.zendelix.sdk.idleUntil
import com.zendelix.sdk.signInWithSyncedProfile
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.detailsPageOnceLoaded
import com.zendelix.showcase.mainActivityOpening
import com.zendelix.showcase.clickOnceShown
import com.zendelix.showcase.viewShowing
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class EditConditionModuleFragmentTest {

    private val app = RuntimeEnvironment.getApplication() as StandInServerApplication

    @After
    fun stopServer() = app.server.stop()

    @Test
    fun aConditionWithTextAtAPickedPlaceIsStoredAndSynced() {
        signInWithSyncedProfile(app, 100)
        idleUntil { UserProfileLoader.getInstance(app).value != null }
        val activity = mainActivityOpening("zendelix://tour/2002")
        val page = { activity.supportFragmentManager.fragments.filterIsInstance<OoiDetailsFragment>().firstOrNull() }
        idleUntil(100) { page()?.detailed != null }
        // The Summit Trail lies outside the nature reserve and has no condition yet: its page offers no current information.
        assertTrue(viewShowing(page()!!.requireView(), app.getString(R.string.currentInfos)) == null)

        assertTrue(tapPageMenuItem(page()!!, R.id.ooi_menu_condition))
        val picker = { allFragments(activity.supportFragmentManager).filterIsInstance<GeoPickerFragment>().firstOrNull()?.view }
        idleUntil(100) { picker() != null }
        picker()!!.findViewById<View>(R.id.button_apply).performClick()

        val form = { activity.supportFragmentManager.fragments.filterIsInstance<EditConditionModuleFragment>().firstOrNull() }
        idleUntil(100) { form()?.view?.findViewById<EditText>(R.id.edit_text_condition_text)?.isShown == true }
        val view = form()!!.requireView()
        view.findViewById<EditText>(R.id.edit_text_condition_text).setText("Ice on the shore path")
        // Without a title it can't be saved: the form stays open and nothing is stored.
        view.findViewById<View>(R.id.button_left).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(form()?.isAdded == true)
        assertTrue(RepositoryManager.instance(app).conditions.getCount() == 0)

        view.findViewById<com.zendelix.framework.views.FloatingLabelLayout>(R.id.edit_title).editText!!.setText("Icy path")
        view.findViewById<View>(R.id.button_left).performClick()

        val conditions = RepositoryManager.instance(app).conditions
        idleUntil(150) { conditions.loadCachedIds().isNotEmpty() }
        val stored = conditions.load(conditions.loadCachedIds().first()).sync()!!
        // The form closes with a word that the changes are saved.
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Your changes have been saved.", ShadowToast.getTextOfLatestToast())
        assertEquals("Icy path", stored.title)
        assertEquals("Ice on the shore path", stored.texts?.long)

        // Saving asks for a sync: the condition reaches the server under an id of its own.
        val backendId = { conditions.load(stored.getLocalId()).sync()?.getBackendId()?.takeUnless { SyncUtils.isLocalId(it) } }
        idleUntil(300) { backendId() != null }
        val onServer = standInContent(app, backendId()!!)
        assertTrue(onServer, onServer.contains("Ice on the shore path") && onServer.contains("\"2002\""))

        // Opened again once its cached details are gone (the SDK keeps a content answer up to 15 minutes), the Summit Trail's page
        // offers its current information, which lists the condition under Notices and closures.
        OAX(app).clearCache()
        val reopened = detailsPageOnceLoaded(mainActivityOpening("zendelix://tour/2002"))!!
        clickOnceShown(reopened, app.getString(R.string.currentInfos))
        val info = { reopened.childFragmentManager.fragments.filterIsInstance<app.avalanche.OoiConditionsFragment>().firstOrNull()?.view }
        idleUntil(150) { info()?.let { viewShowing(it, "Icy path") }?.isShown == true }
        assertTrue(viewShowing(info()!!, app.getString(R.string.notices_and_closures))!!.isShown)
    }
}
