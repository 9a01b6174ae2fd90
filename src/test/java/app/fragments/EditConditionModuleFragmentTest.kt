package app.fragments

import androidx.appcompat.widget.Toolbar
import app.action2.OoiAction
import com.zendelix.gozo.R
import com.zendelix.sdk.idleUntil
import com.zendelix.sdk.signInWithSyncedProfile
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.mainActivityOpening
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class EditConditionModuleFragmentTest {

    private val app = RuntimeEnvironment.getApplication() as StandInServerApplication

    @After
    fun stopServer() = app.server.stop()

    @Test
    fun aSignedInUserStartsANewConditionOfATourAtItsLocationPicker() {
        signInWithSyncedProfile(app, 100)
        val activity = mainActivityOpening("zendelix://tour/2001")
        val page = { activity.supportFragmentManager.fragments.filterIsInstance<OoiDetailsFragment>().firstOrNull() }
        idleUntil(100) { page()?.detailed != null }

        OoiAction.NEW_CONDITION.execute(page()!!, page()!!.detailed!!, null)
        val form = { activity.supportFragmentManager.fragments.filterIsInstance<EditConditionModuleFragment>().firstOrNull() }
        val title = { form()?.view?.findViewById<Toolbar>(R.id.toolbar)?.title?.toString() }
        idleUntil(100) { title() == activity.getString(R.string.select_location) }

        assertEquals("2001", form()!!.requireArguments().getString("parentIds"))
        assertEquals(activity.getString(R.string.select_location), title())
    }
}
