/*
 * Drives the map search screen of a freshly set-up main activity on an xxhdpi screen. It types
 * into the search view, waits for a suggestion row and picks a region. It then checks three
 * things: the bar draws the region's chip clear of its visible icons, later suggestions leave out
 * places outside the region, and the search field's text starts past the chip by an 8 dp gap. The
 * local helpers read the suggestion rows from the suggest fragment's RecyclerView on every call,
 * so each check sees the rows laid out at that moment.
 */
package app.fragments

import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.display.DimensionUtils
import com.google.android.material.card.MaterialCardView
import com.zendelix.sdk.idleUntil
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.viewShowing
import com.zendelix.showcase.screenRect
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MapSearchRegionChipTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    @Config(qualifiers = "xxhdpi")
    fun aRegionPickedFromTheSuggestionsNarrowsTheNextSuggestionsToThatRegion() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val search = activity.supportFragmentManager.fragments.filterIsInstance<MapSearchFragment>().single()
        // Returns the attached child views of the suggest list, or an empty list while its view is
        // missing or not a RecyclerView; only rows currently laid out count, not every adapter
        // item.
        val rows = { (search.suggestFragment.view as? RecyclerView)?.let { l -> (0 until l.childCount).map { l.getChildAt(it) } }.orEmpty() }
        val row = { text: String -> rows().firstOrNull { viewShowing(it, text) != null } }
        fun type(text: String, awaited: String): View? {
            search.searchView.show()
            // Lets one second of main-looper time pass so the search view has opened before the
            // text is set.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            search.searchView.editText.setText(text)
            // Waits for a row showing the awaited text; the caller then gets that row, or null if
            // the wait ended without it.
            idleUntil(60) { row(awaited) != null }
            return row(awaited)
        }

        type("Hills", "North Hills")!!.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The bar shows the region's chip, and none of the bar's drawn icons lies under it.
        val chip = viewShowing(search.searchBar, "North Hills")!!.parent as View
        val bar = search.searchBar.getSearchBar()
        // Only ImageViews that are shown and whose drawable alpha is above zero count, so hidden
        // or fully transparent icons may overlap the chip.
        val icons = (0 until bar.childCount).map { bar.getChildAt(it) }.filter { it is ImageView && it.isShown && (it.drawable?.alpha ?: 0) > 0 }
        assertTrue(chip.isShown && icons.none { Rect.intersects(screenRect(chip), screenRect(it)) })
        // With the chip of North Hills, only its content is suggested: the mine, not the lake's loop or chapel.
        type("l", "Old Salt Mine")!!
        assertFalse(rows().toString(), row("Lake Loop") != null || row("Chapel on the Hill") != null)
        // In the search field the text begins 8 dp past the region's chip (24 px on this dense screen), not 8 dp scaled twice.
        val searchChip = (0 until search.searchView.childCount).map { search.searchView.getChildAt(it) }.filterIsInstance<MaterialCardView>().single()
        // The expected padding is the chip's measured width plus the converted gap, so any extra
        // scaling of the gap breaks the equality.
        assertEquals(searchChip.measuredWidth + DimensionUtils.dpToPixelSize(activity, 8f), search.searchView.editText.paddingLeft)
    }

}
