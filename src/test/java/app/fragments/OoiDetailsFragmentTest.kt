package app.fragments

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zendelix.gozo.R
import com.zendelix.sdk.idleUntil
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.detailsPageOnceLoaded
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.mainActivityOpening
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OoiDetailsFragmentTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    private fun shown(view: View): List<View> =
        if (view.visibility != View.VISIBLE) emptyList()
        else listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { shown(g.getChildAt(it)) } } ?: emptyList())

    private fun texts(view: View) = shown(view).mapNotNull { (it as? TextView)?.text?.toString() }.filter { it.isNotBlank() }

    @Test
    fun aTourLinkShowsItsTitleFactsAndElevationProfileAndAnUnknownOneAnError() {
        val activity = mainActivityOpening("zendelix://tour/2001")
        val page = detailsPageOnceLoaded(activity)!!
        val body = page.requireView().findViewById<ViewGroup>(R.id.ooi_details_content)
        shadowOf(Looper.getMainLooper()).idle()
        System.getProperty("screenshot")?.let { path ->
            val root = activity.window.decorView.rootView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File(path).apply { absoluteFile.parentFile?.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Shown: ${texts(body)}")
        }

        val shownText = texts(body)
        assertTrue(shownText.toString(), shownText.contains("Lake Loop"))
        assertTrue(shownText.toString(), shownText.any { it.contains("6.2") })
        assertTrue(shown(body).any { it.id == R.id.ooi_details_elevation_profile })

        // An unknown item, linked in the same app, ends in its page's error state.
        activity.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse("zendelix://tour/9999")))
        val state = { activity.supportFragmentManager.fragments.filterIsInstance<OoiDetailsFragment>().lastOrNull()
            ?.takeIf { it !== page }?.view?.findViewById<LoadingStateView>(R.id.loading_state)?.state }
        idleUntil(100) { state() == LoadingStateView.State.ERRONEOUS }
        assertEquals(LoadingStateView.State.ERRONEOUS, state())
    }
}
