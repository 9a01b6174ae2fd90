/*
 * Walks a user from the map into skyline twice. Without a subscription, the access check shows its
 * offer pages and starts no activity. After signing in as a paying demo user, the speed dial item
 * asks for the camera, shows skyline's onboarding and starts VEMainActivity. The device is faked
 * up front with sensors, camera and GPS features, location permission and a fix. Dialogs are
 * waited for by polling the fragment tree between short idles, and permission dialogs are answered
 * by feeding results back to the activity.
 */
package com.zendelix.showcase.map

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import androidx.core.content.ContextCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.action2.ActionRequest
import app.action2.KnowledgePageSliderDialogFragment
import com.zendelix.gozo.R
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.saveScreenshot
import com.zendelix.showcase.signInAsPayingDemoUser
import com.zendelix.skyline.main.VEMainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSensor
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SkylineGateTest {

    private val app = RuntimeEnvironment.getApplication() as StandInServerApplication

    @After
    fun stopServer() = app.server.stop()

    /**
     * Depth-first search for a fragment by tag: first in this manager, then through each
     * fragment's child manager in turn, returning the first match or null.
     */
    private fun dialog(manager: FragmentManager, tag: String): Fragment? =
        manager.findFragmentByTag(tag) ?: manager.fragments.firstNotNullOfOrNull { dialog(it.childFragmentManager, tag) }

    /**
     * Each step advances the main looper's clock by 100 ms and then sleeps 50 ms of real time,
     * letting background threads post their results; the default 10 steps give 1 s of looper time.
     */
    private fun idle(steps: Int = 10) = repeat(steps) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(50) }

    /** Answers the permission dialog [activity] opened last, allowing or refusing all it asks; returns what it asked. */
    private fun answerPermissionRequest(activity: android.app.Activity, allow: Boolean): List<String> {
        // Robolectric records the permission request as an activity started for result; a request
        // must be pending, or reading its intent throws.
        val asked = shadowOf(activity).nextStartedActivityForResult
        val names = asked.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        if (allow) shadowOf(app).grantPermissions(*names)
        // One result per name, all the same: refusing two names gives [DENIED, DENIED].
        val results = IntArray(names.size) { if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        // Delivers the answer as the system's result intent, with the names and results under the
        // keys the request used.
        shadowOf(activity).receiveResult(asked.intent, android.app.Activity.RESULT_OK, android.content.Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results))
        return names.toList()
    }

    @Test
    fun withoutASubscriptionSkylineShowsItsOfferPagesAndWithOneItStartsFromTheSpeedDial() {
        // The device: compass, accelerometer and gyroscope, a rear camera, GPS on with a fix at tour 2001's start,
        // location allowed before.
        val sensors = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_ROTATION_VECTOR)
            .forEach { sensors.addSensor(ShadowSensor.newInstance(it)) }
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val locations = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        locations.setLocationEnabled(true)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The fix is dated now on both clocks.
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 47.2567; longitude = 10.5106; altitude = 560.0; accuracy = 5f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
        })

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The splash duration resource is read as seconds; one more second puts the looper's clock
        // past it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(activity.resources.getInteger(R.integer.splash__duration) + 1L))
        val map = activity.supportFragmentManager.findFragmentById(R.id.map_fragment) as MapFragment
        // Drains the earlier started activities, so the null check after the offer sees only what
        // the access check started.
        while (shadowOf(activity).nextStartedActivity != null) Unit
        map.checkSkylineAccess()
        var offer: KnowledgePageSliderDialogFragment? = null
        // Polls up to 100 times, one idle step each, and stops looking once the dialog is found.
        repeat(100) { if (offer == null) idle(1).also { offer = dialog(activity.supportFragmentManager, "dialog_knowledge_pages") as? KnowledgePageSliderDialogFragment } }
        val pages = offer!!.requireArguments().getParcelableArrayList<ActionRequest.Config>("knowledge_page_configs")!!
        assertEquals(listOf("skyline", "skyline_offline"), pages.map { it.target })
        assertNull(shadowOf(activity).nextStartedActivity)
        offer!!.dismiss()

        signInAsPayingDemoUser(app, 1)
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle(30)
        val mapAgain = again.supportFragmentManager.findFragmentById(R.id.map_fragment) as MapFragment
        // The notifications the app asks for at its start are refused, and then the camera that skyline asks for is
        // allowed, as a user answers the system's dialogs.
        answerPermissionRequest(again, false)
        // The view passed as the click's source is a fresh one, not attached to the screen.
        mapAgain.onAdditionalFabItemClick(R.id.map_skyline, View(again))
        idle(5)
        // After skyline's item, the only permission asked for is the camera.
        assertEquals(listOf(Manifest.permission.CAMERA), answerPermissionRequest(again, true))
        idle(5)
        var onboarding: KnowledgePageSliderDialogFragment? = null
        repeat(50) { if (onboarding == null) idle(1).also { onboarding = dialog(again.supportFragmentManager, "dialog_skyline_onboarding") as? KnowledgePageSliderDialogFragment } }
        mapAgain.onOpenRequested(onboarding!!)
        idle(5)
        val intent = shadowOf(again).nextStartedActivity
        assertEquals(VEMainActivity::class.java.name, intent?.component?.className)

        // The activity runs its onCreate up to the GL surface, which needs the device's EGL (VEMainActivity.java:1065).
        val skyline = Robolectric.buildActivity(VEMainActivity::class.java, intent)
        // setup() is expected to throw; the exception is kept for the check below rather than
        // failing the test.
        val stop = runCatching { skyline.setup() }.exceptionOrNull()
        // The first stack frame from the rajawali3d package must be its Capabilities class;
        // first() throws if no frame comes from that package.
        assertEquals("org.rajawali3d.util.Capabilities", stop!!.stackTrace.first { it.className.startsWith("org.rajawali3d") }.className)
        val screen = skyline.get().window.decorView
        // The activity never finished its setup, so its window is measured and laid out by hand at
        // 1080 × 1920 before the screenshot.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        screen.layout(0, 0, 1080, 1920)
        saveScreenshot(screen, "skyline")
        // The launch config from the map reached the screen: its buttons take the project's colour.
        assertEquals(ContextCompat.getColor(app, R.color.customer_colors__group_a),
            screen.findViewById<FloatingActionButton>(R.id.button_exit)!!.backgroundTintList!!.defaultColor)
    }
}
