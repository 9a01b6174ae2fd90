package app.fragments

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.action2.CommentAnswersFragment
import app.live.UserProfileLoader
import com.zendelix.gozo.R
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncUtils
import com.zendelix.sdk.api.sync.getBackendId
import com.zendelix.sdk.idleUntil
import com.zendelix.sdk.signInWithSyncedProfile
import com.zendelix.sdk.standInContent
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.clickOnceShown
import com.zendelix.showcase.detailsPageOnceLoaded
import com.zendelix.showcase.mainActivityOpening
import com.zendelix.showcase.pressBack
import com.zendelix.showcase.saveScreenshot
import com.zendelix.showcase.screenShown
import com.zendelix.showcase.viewShowing
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * On a tour's page a signed-in user reads its reviews with their rating and its stars, and answers and asks
 * questions, from the page's reviews and questions previews.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AskQuestionTest {

    private val app = RuntimeEnvironment.getApplication() as StandInServerApplication

    @After
    fun stopServer() = app.server.stop()

    /** Writes [text] in the comment editor that the page opened and saves it; returns the stand-in's copy once it is synced. */
    private fun writeAndSave(activity: MainActivity, text: String): String {
        val editor = screenShown<ReviewEditorNavigator>(activity)!!.requireView()
        val comments = RepositoryManager.instance(app).comments
        val before = comments.loadCachedIds().toSet()
        editor.findViewById<EditText>(R.id.edit_text).setText(text)
        editor.findViewById<View>(R.id.button_save).performClick()
        val backendId = { (comments.loadCachedIds() - before).firstNotNullOfOrNull { comments.load(it).sync()?.getBackendId()?.takeUnless { id -> SyncUtils.isLocalId(id) } } }
        idleUntil(300) { backendId() != null }
        return standInContent(app, backendId()!!)
    }

    @Test
    fun onATourPageTheUserSeesItsReviewsAnswersAndAsksQuestions() {
        signInWithSyncedProfile(app)
        idleUntil { UserProfileLoader.getInstance(app).value != null }
        var activity = mainActivityOpening("zendelix://tour/2001")
        var page = detailsPageOnceLoaded(activity)!!
        val part = { id: Int -> page.requireView().findViewById<View>(id) }

        // Reviews: Lake Loop's stored review with the tour's rating and count, and the button to write one.
        idleUntil { viewShowing(part(R.id.ooi_details_ratings), "Flat and shady, fine with children.") != null }
        val reviews = part(R.id.ooi_details_ratings)
        assertTrue(viewShowing(reviews, "Flat and shady, fine with children.")!!.isShown)
        assertTrue(reviews.findViewById<View>(R.id.rating_layout).isShown)
        assertEquals("4", reviews.findViewById<TextView>(R.id.text_rating).text.toString())
        assertEquals("(1)", reviews.findViewById<TextView>(R.id.text_rating_count).text.toString())
        // The rating's stars are drawn under it: four full, one empty.
        val stars = reviews.findViewById<View>(R.id.rating_view)
        assertTrue(stars.isShown && stars.width > 0 && stars.height > 0)
        val picture = Bitmap.createBitmap(stars.width, stars.height, Bitmap.Config.ARGB_8888).also { stars.draw(Canvas(it)) }
        assertTrue((0 until picture.width).any { x -> (0 until picture.height).any { y -> Color.alpha(picture.getPixel(x, y)) > 0 } })
        saveScreenshot(page.requireView(), "lake-loop")
        saveScreenshot(reviews, "lake-loop-reviews")
        // No group's wording on a tour's page: its posts preview belongs to a social group's page.
        assertNull(viewShowing(page.requireView(), app.getString(R.string.write_post)))
        assertNull(viewShowing(page.requireView(), app.getString(R.string.socialgroups_first_post_text)))
        assertTrue(viewShowing(reviews, app.getString(R.string.write_review))!!.isShown)

        // Questions: the stored question; the user answers it, then its answer count shows under it and opens the answer.
        idleUntil { viewShowing(part(R.id.ooi_details_questions), "Is the path paved?") != null }
        viewShowing(part(R.id.ooi_details_questions), app.getString(R.string.answerOn))!!.performClick()
        val answer = writeAndSave(activity, "Yes, paved all the way round.")
        assertTrue(answer, answer.contains("\"answer\"") && answer.contains("2102"))
        // Once it is synced, the user opens Lake Loop's page again (the page they are on keeps its rows).
        activity = mainActivityOpening("zendelix://tour/2001")
        page = detailsPageOnceLoaded(activity)!!
        idleUntil { part(R.id.ooi_details_questions)?.let { viewShowing(it, "1 answer") } != null }
        clickOnceShown(page, "1 answer")
        clickOnceShown(screenShown<CommentAnswersFragment>(activity)!!, "Yes, paved all the way round.")
        pressBack(activity)

        // Ask question from the page: an empty one is not saved (the field says it is required), a written one reaches the
        // stand-in as the tour's question.
        clickOnceShown(page, app.getString(R.string.ask_question))
        val editor = screenShown<ReviewEditorNavigator>(activity)!!.requireView()
        editor.findViewById<View>(R.id.button_save).performClick()
        assertEquals(app.getString(R.string.error_field_required), editor.findViewById<EditText>(R.id.edit_text).error?.toString())
        val question = writeAndSave(activity, "Is the shore path open in winter?")
        assertTrue(question, question.contains("\"question\"") && question.contains("2001"))
    }
}
