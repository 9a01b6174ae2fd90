package app.fragments

import com.zendelix.gozo.R
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.clickOnceShown
import com.zendelix.showcase.myPageOfSignedInDemoUser
import com.zendelix.showcase.screenShown
import com.zendelix.showcase.framework.views.CardTextView
import com.zendelix.sdk.idleUntil
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class UserStatsFromMyPageTest {

    private val app = RuntimeEnvironment.getApplication() as StandInServerApplication

    @After
    fun stopServer() = app.server.stop()

    @Test
    fun myPagesStatisticsButtonOpensTheUsersTrackStatistics() {
        val page = myPageOfSignedInDemoUser(app)
        clickOnceShown(page, app.getString(R.string.statistics))
        val stats = screenShown<UserStatsFragment>(page.requireActivity())!!
        val switch = stats.requireView().findViewById<CardTextView>(R.id.map_list_switch)
        idleUntil { switch.textView.text.isNotEmpty() }
        assertTrue(switch.textView.text.isNotEmpty())
    }
}
