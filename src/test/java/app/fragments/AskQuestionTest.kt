package app.fragments

import android.view.View
import android.widget.EditText
import app.live.UserProfileLoader
import com.zendelix.gozo.R
import com.zendelix.sdk.allFragments
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncUtils
import com.zendelix.sdk.api.sync.getBackendId
import com.zendelix.sdk.idleUntil
import com.zendelix.sdk.signInWithSyncedProfile
import com.zendelix.sdk.standInContent
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.detailsPageOnceLoaded
import com.zendelix.showcase.mainActivityOpening
import com.zendelix.showcase.tapPageMenuItem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Job 38: a signed-in user asks a question about a tour from the tour page's menu. */
@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class AskQuestionTest {

    private val app = RuntimeEnvironment.getApplication() as StandInServerApplication

    @After
    fun stopServer() = app.server.stop()

    @Test
    fun aQuestionAskedFromATourPageReachesTheServerAsTheToursQuestion() {
        signInWithSyncedProfile(app)
        idleUntil { UserProfileLoader.getInstance(app).value != null }
        val activity = mainActivityOpening("zendelix://tour/2001")
        assertTrue(tapPageMenuItem(detailsPageOnceLoaded(activity)!!, R.id.ooi_create_question))
        val editor = { allFragments(activity.supportFragmentManager).filterIsInstance<ReviewEditorNavigator>().firstOrNull() }
        idleUntil(100) { editor()?.view != null }
        val view = editor()!!.requireView()
        val text = view.findViewById<EditText>(R.id.edit_text)

        // An empty question is not saved: the field says it is required.
        view.findViewById<View>(R.id.button_save).performClick()
        assertEquals(app.getString(R.string.error_field_required), text.error?.toString())
        assertEquals(0, RepositoryManager.instance(app).comments.loadCachedIds().size)

        text.setText("Is the shore path open in winter?")
        view.findViewById<View>(R.id.button_save).performClick()
        val comments = RepositoryManager.instance(app).comments
        idleUntil(150) { comments.loadCachedIds().isNotEmpty() }
        val id = comments.loadCachedIds().first()
        val backendId = { comments.load(id).sync()?.getBackendId()?.takeUnless { SyncUtils.isLocalId(it) } }
        idleUntil(300) { backendId() != null }
        val onServer = standInContent(app, backendId()!!)
        assertTrue(onServer, onServer.contains("Is the shore path open in winter?") && onServer.contains("\"question\"") && onServer.contains("2001"))
    }
}
