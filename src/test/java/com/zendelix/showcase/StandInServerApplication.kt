package com.zendelix.showcase

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.startup.InitializationProvider
import app.fragments.MyPageFragment
import app.fragments.OoiDetailsFragment
import com.zendelix.framework.views.SelectionButton
import com.zendelix.gozo.R
import com.zendelix.sdk.allFragments
import com.zendelix.sdk.idleUntil
import com.zendelix.sdk.signInWithSyncedProfile
import com.zendelix.sdk.pointAtStandIn
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.keystore.AndroidKeyStoreProvider
import stubs.server.ContentServer
import java.time.Duration

/**
 * The app as the manifest declares it, pointed first at the content server stand-in through its developer settings.
 * Robolectric installs no content providers, so the manifest's InitializationProvider, which a device creates before
 * the app, is set up here first: it starts WorkManager and the process lifecycle.
 */
class StandInServerApplication : OAApplication() {
    val server = ContentServer()

    override fun onCreate() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "$packageName.androidx-startup")
        AndroidKeyStoreProvider.install()
        pointAtStandIn(this, server)
        super.onCreate()
    }
}

/** Lets the main looper run 100 steps of 100 ms and returns the content page shown in [activity], its details loaded if they came. */
fun loadedDetailsPage(activity: FragmentActivity): OoiDetailsFragment? {
    var page: OoiDetailsFragment? = null
    repeat(100) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        page = allFragments(activity.supportFragmentManager).filterIsInstance<OoiDetailsFragment>().firstOrNull()
        if (page?.detailed == null) Thread.sleep(50)
    }
    return page
}

/** Starts the app's MainActivity with [deepLink] as its VIEW intent, as when the link is opened from outside. */
fun mainActivityOpening(deepLink: String): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(deepLink))).setup().get()

/** Lets the main looper run in 100 ms steps, at most 100, until the top content page in [activity] has its details; returns that page. */
fun detailsPageOnceLoaded(activity: FragmentActivity): OoiDetailsFragment? {
    var page: OoiDetailsFragment? = null
    repeat(100) {
        if (page?.detailed != null) return@repeat
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        page = activity.supportFragmentManager.fragments.filterIsInstance<OoiDetailsFragment>().firstOrNull()
        Thread.sleep(50)
    }
    return page
}

/** Signs the demo user in with their profile synced, opens My Page and waits until it shows their name; returns the page. */
fun myPageOfSignedInDemoUser(context: Context): MyPageFragment {
    signInWithSyncedProfile(context)
    val activity = mainActivityOpening("zendelix://mypage")
    val page = activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) as MyPageFragment
    val name = page.requireView().findViewById<TextView>(R.id.text_username)
    idleUntil { name.text.isNotEmpty() }
    return page
}

/** The first view under [root] that shows [text]: a text view or a selection button with that text. */
fun viewShowing(root: View, text: String): View? = when {
    root is SelectionButton -> root.takeIf { it.text?.toString() == text }
    root is TextView -> root.takeIf { it.text?.toString() == text }
    root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { viewShowing(root.getChildAt(it), text) }
    else -> null
}

/** Waits until the main container of [activity] shows a screen of type [T] with its view; returns it. */
inline fun <reified T : Fragment> screenShown(activity: FragmentActivity): T? {
    val screen = { activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) as? T }
    idleUntil { screen()?.view != null }
    return screen()
}

/** Waits until a view showing [text] appears under the view of [fragment], then clicks it. */
fun clickOnceShown(fragment: Fragment, text: String) {
    idleUntil { fragment.view?.let { viewShowing(it, text) } != null }
    viewShowing(fragment.requireView(), text)!!.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}
