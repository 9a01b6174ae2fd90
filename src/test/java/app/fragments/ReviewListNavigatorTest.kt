/*
 * Signs in with a synced profile, opens tour 2001 by deep link and follows the rating in the quick
 * facts to the reviews sub-module. It checks that the server's review text is shown and that only
 * one card reads "Author unknown", then writes an answer through ReviewEditorNavigator. The new
 * comment is found by taking the difference between the cached comment ids before and after
 * saving, then polling until one of them has a non-local backend id. That id's content on the
 * server must hold the text, an answer field and 2101.
 */
package app.fragments

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import com.zendelix.gozo.R
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncUtils
import com.zendelix.sdk.api.sync.getBackendId
import com.zendelix.sdk.idleUntil
import com.zendelix.sdk.signInWithSyncedProfile
import com.zendelix.sdk.standInContent
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.mainActivityOpening
import com.zendelix.showcase.screenShown
import com.zendelix.showcase.viewShowing
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class ReviewListNavigatorTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    /**
     * Collects TextView texts depth first. A null view, or a tree with no text views, yields an
     * empty list, so the polls below can call it before the reviews exist.
     */
    private fun texts(view: View?): List<String> =
        if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else listOfNotNull((view as? TextView)?.text?.toString())

    @Test
    fun theReviewsOfATourComeFromTheServerWithoutItsQuestionsAndAnAnswerIsWrittenFromTheList() {
        val app = RuntimeEnvironment.getApplication()
        signInWithSyncedProfile(app)
        val activity = mainActivityOpening("zendelix://tour/2001")
        // Re-reads the fragment list on every call, since the details fragment may not be added
        // yet when the poll starts.
        val page = { activity.supportFragmentManager.fragments.filterIsInstance<OoiDetailsFragment>().firstOrNull() }
        idleUntil(100) { page()?.detailed != null }

        // The quick facts' rating opens the tour's reviews.
        fun ratingItem(v: View): View? = if (v is ViewGroup && v.hasOnClickListeners() && (0 until v.childCount).any { v.getChildAt(it) is RatingBar }) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { ratingItem(g.getChildAt(it)) } }
        ratingItem(page()!!.requireView().findViewById(R.id.ooi_details_quick_facts))!!.performClick()
        // Reads the view in the page's sub-module container afresh each time; it is null until the
        // sub-module is added.
        val reviews = { page()!!.childFragmentManager.findFragmentById(R.id.fragment_container_sub_module)?.view }
        idleUntil(100) { texts(reviews()).contains("Flat and shady, fine with children.") }

        assertTrue(texts(reviews()).contains("Flat and shady, fine with children."))
        // One card: the tour's question is not among its reviews.
        assertEquals(1, texts(reviews()).count { it == "Author unknown" })

        // The comment button below the review opens the answer editor, whose saved text reaches the server as the review's answer.
        viewShowing(reviews()!!, activity.getString(R.string.commentOn))!!.performClick()
        val editor = screenShown<ReviewEditorNavigator>(activity)!!
        assertEquals("Answer", editor.toolbar?.title?.toString())
        editor.requireView().findViewById<EditText>(R.id.edit_text).setText("Thanks, we went with a pram too.")
        val comments = RepositoryManager.instance(app).comments
        val before = comments.loadCachedIds().toSet()
        editor.requireView().findViewById<View>(R.id.button_save).performClick()
        // Ids cached before the save are subtracted so only the new comment counts. A local id
        // means the comment is not yet on the server, so the lambda stays null until a server id
        // is set.
        val backendId = { (comments.loadCachedIds() - before).firstNotNullOfOrNull { comments.load(it).sync()?.getBackendId()?.takeUnless { id -> SyncUtils.isLocalId(id) } } }
        // The limit of 300 gives the upload more polling rounds than the other waits in this test.
        idleUntil(300) { backendId() != null }
        val onServer = standInContent(app, backendId()!!)
        // The whole stored content serves as the failure message, so a mismatch shows exactly what
        // reached the server.
        assertTrue(onServer, onServer.contains("Thanks, we went with a pram too.") && onServer.contains("\"answer\"") && onServer.contains("2101"))
    }
}
