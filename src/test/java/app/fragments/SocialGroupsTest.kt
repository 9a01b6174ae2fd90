package app.fragments

import android.view.View
import android.widget.Button
import android.widget.EditText
import com.fasterxml.jackson.databind.ObjectMapper
import com.zendelix.gozo.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.idleUntil
import com.zendelix.sdk.idleUntilSynced
import com.zendelix.sdk.standInContent
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncUtils
import com.zendelix.sdk.api.sync.getBackendId
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.clickOnceShown
import com.zendelix.showcase.detailsPageOnceLoaded
import com.zendelix.showcase.myPageOfSignedInDemoUser
import com.zendelix.showcase.pressBack
import com.zendelix.showcase.saveScreenshot
import com.zendelix.showcase.screenShown
import com.zendelix.showcase.signUpInChallengesList
import com.zendelix.showcase.viewShowing
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SocialGroupsTest {

    private val app = RuntimeEnvironment.getApplication() as StandInServerApplication

    @After
    fun stopServer() = app.server.stop()

    @Test
    fun theGroupsListFromMyPageShowsAPublicGroupThatTheUserJoins() {
        val myPage = myPageOfSignedInDemoUser(app)
        clickOnceShown(myPage, app.getString(R.string.community_socialGroups))
        val groups = screenShown<SocialGroupsFragment>(myPage.requireActivity())!!
        idleUntil { viewShowing(groups.requireView(), "Valley Walkers") != null }

        val snippet = viewShowing(groups.requireView(), "Valley Walkers")!!.parent as View
        val join = snippet.findViewById<View>(R.id.join_button)
        assertTrue(join.visibility == View.VISIBLE)
        join.performClick()
        // The queued join goes out with the app's next sync, which the test asks for as a user does.
        val sync = OAX(app).communityX().synchronization()
        fun member() = sync.loadSocialGroups(listOf("8501")).sync()!!.single().participants.any { it.id == "100" && it.isAccepted }
        idleUntilSynced(app, Repository.Type.SOCIAL_GROUPS) { member() }
        assertTrue(member())

        // Joining opened Valley Walkers' page: it lists the group's posts; a post the user writes there reaches the
        // stand-in as the group's and the page then lists it. Back leads to the groups page.
        val page = detailsPageOnceLoaded(myPage.requireActivity())!!
        val posts = { page.requireView().findViewById<View>(R.id.ooi_details_posts) }
        idleUntil { viewShowing(posts(), "Sunday's walk starts at the mill at nine.") != null }
        assertTrue(viewShowing(posts(), "Sunday's walk starts at the mill at nine.")!!.isShown)
        clickOnceShown(page, app.getString(R.string.write_post))
        val postEditor = screenShown<ReviewEditorNavigator>(myPage.requireActivity())!!.requireView()
        val comments = RepositoryManager.instance(app).comments
        val before = comments.loadCachedIds().toSet()
        postEditor.findViewById<EditText>(R.id.edit_text).setText("Boots on, rain expected.")
        postEditor.findViewById<View>(R.id.button_save).performClick()
        val backendId = { (comments.loadCachedIds() - before).firstNotNullOfOrNull { comments.load(it).sync()?.getBackendId()?.takeUnless { id -> SyncUtils.isLocalId(id) } } }
        idleUntil(300) { backendId() != null }
        val post = standInContent(app, backendId()!!)
        assertTrue(post, post.contains("\"post\"") && post.contains("8501") && post.contains("Boots on, rain expected."))
        idleUntil { viewShowing(posts(), "Boots on, rain expected.") != null }
        assertTrue(viewShowing(posts(), "Boots on, rain expected.")!!.isShown)
        saveScreenshot(page.requireView(), "valley-walkers")
        pressBack(myPage.requireActivity())

        // The groups page's create menu opens the group editor; the group named there reaches the server.
        idleUntil { groups.toolbar?.menu?.findItem(R.id.item_create_social_group) != null }
        groups.toolbar!!.menu.performIdentifierAction(R.id.item_create_social_group, 0)
        val editor = screenShown<SocialGroupEditFragment>(myPage.requireActivity())!!
        editor.requireView().findViewById<EditText>(R.id.social_group_title_edit_text).setText("Ridge Runners")
        editor.requireView().findViewById<Button>(R.id.button_left).performClick()
        fun created() = sync.loadSocialGroups(sync.loadSocialGroupIds().sync()!!.ids).sync().orEmpty().any { it.title == "Ridge Runners" }
        idleUntilSynced(app, Repository.Type.SOCIAL_GROUPS) { created() }
        assertTrue(created())

        // With the groups page still open, a challenge sign-up goes out with the app's own sync (the page's lists asked
        // for a sync on each groups broadcast that sync sent, and the queue never emptied). The syncs queued before it
        // run first, each repository at least 6 s after its last start, so it may take a minute under load.
        signUpInChallengesList("100 km in Autumn")
        fun signedUp() = "100" in ObjectMapper().readTree(standInContent(app, "7001")).findValues("participants").flatten().map { it.asText() }
        idleUntil(900) { signedUp() }
        assertTrue(signedUp())
    }
}
