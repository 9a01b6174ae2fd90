package com.zendelix.showcase

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.startup.InitializationProvider
import app.fragments.MyPageFragment
import app.fragments.OoiDetailsFragment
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

/** Feeds GPS fixes [indices] to the location manager as a device gives them: about 100 m apart to the north, 20 s apart from [start], climbing 5 m each. */
fun feedGpsFixes(context: Context, start: Long, indices: IntRange) = indices.forEach { i ->
    val fix = android.location.Location(android.location.LocationManager.GPS_PROVIDER).apply {
        latitude = 47.0 + i * 0.0009; longitude = 11.0; altitude = 600.0 + i * 5
        accuracy = 5f; speed = 5f; time = start + i * 20_000L; elapsedRealtimeNanos = i * 20_000_000_000L
    }
    shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager).simulateLocation(fix)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
}

/**
 * Grants location, binds the recorder service as a device would, signs the demo user in, opens the recorder through
 * its deep link and taps its start button; returns the activity, the recorder's view and the service.
 */
fun recordingOnRecorderScreen(app: StandInServerApplication): Triple<MainActivity, android.view.View, com.zendelix.showcase.trackrecorder.TrackRecorderService> {
    shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
    shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager).apply {
        setLocationEnabled(true)
        setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true)
    }
    val service = Robolectric.buildService(com.zendelix.showcase.trackrecorder.TrackRecorderService::class.java).create().get()
    shadowOf(app).setComponentNameAndServiceForBindService(android.content.ComponentName(app, com.zendelix.showcase.trackrecorder.TrackRecorderService::class.java), service.onBind(Intent()))
    signInWithSyncedProfile(app)
    val activity = mainActivityOpening("gozo://trackrecorder")
    repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
    val screen = allFragments(activity.supportFragmentManager).filterIsInstance<app.fragments.TrackRecorderFragment2>().single().requireView()
    screen.findViewById<android.view.View>(R.id.start_button).performClick()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    return Triple(activity, screen, service)
}
