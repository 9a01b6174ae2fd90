package com.zendelix.showcase

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationBarView
import com.google.android.material.navigation.NavigationView
import com.zendelix.gozo.R
import com.zendelix.sdk.idleUntil
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Starts the program (OAApplication, then MainActivity) and checks its first screen. The README's start
 * command runs it with -Dscreenshot=FILE to print the screen and save a picture of it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun startsOnTheMapWithTheBottomBarAndTheDrawerAndNoExceptionOnTheMainThread() {
        // What the start-up's answers throw on the main thread (a crash on a device) is kept here.
        val mainThreadExceptions = mutableListOf<Throwable>()
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> mainThreadExceptions += e }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The splash closes itself after its time; the startup dialogs follow as the app decides.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(activity.resources.getInteger(R.integer.splash__duration) + 1L))
        // The start-up's requests (categories, then their elevation profile modes, then each mode's config) answer meanwhile.
        idleUntil(50) { false }
        assertTrue(mainThreadExceptions.joinToString { it.stackTraceToString().take(600) }, mainThreadExceptions.isEmpty())

        val bottomBar = activity.findViewById<NavigationBarView>(R.id.bottom_navigation_view)
        val drawer = activity.findViewById<NavigationView>(R.id.nav_view)
        val bottomItems = (0 until bottomBar.menu.size()).map { bottomBar.menu.getItem(it).title.toString() }
        val drawerItems = (0 until drawer.menu.size()).map { drawer.menu.getItem(it).title.toString() }

        assertNotNull(activity.supportFragmentManager.findFragmentById(R.id.map_fragment))
        assertTrue(activity.findViewById<View>(R.id.drawer_layout) is DrawerLayout)
        assertTrue(bottomItems.isNotEmpty())
        assertTrue(drawerItems.isNotEmpty())

        System.getProperty("screenshot")?.let { path ->
            println("Bottom bar: $bottomItems")
            println("Drawer: $drawerItems")
            println("Fragments: ${activity.supportFragmentManager.fragments.map { it.javaClass.simpleName }}")
            val root = activity.window.decorView.rootView
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File(path).apply { absoluteFile.parentFile?.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${File(path).absolutePath}")
        }
    }
}
