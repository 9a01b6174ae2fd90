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
import androidx.preference.Preference
import com.google.android.material.navigation.NavigationView
import settings.SettingsFragment
import androidx.startup.InitializationProvider
import app.fragments.MyPageFragment
import app.live.UserProfileLoader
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
 * the app, is set up here first: it starts WorkManager and the process lifecycle. Robolectric also leaves the app's
 * process name unset, which WorkManager takes for a secondary process where it runs no work: the app gets the name a
 * device gives its main process, its package name.
 */
class StandInServerApplication : OAApplication() {
    val server = ContentServer()

    override fun onCreate() {
        applicationInfo.processName = packageName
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
 * its deep link and taps its start button; returns the activity, the recorder's view and the service. Without
 * [locationAllowed] the app holds no location and the start's own request (the notifications) is refused first, so
 * the start button's tap leaves the location request shown.
 */
fun recordingOnRecorderScreen(app: StandInServerApplication, locationAllowed: Boolean = true): Triple<MainActivity, android.view.View, com.zendelix.showcase.trackrecorder.TrackRecorderService> {
    val service = recorderReadyToStart(app)
    if (!locationAllowed) shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
    val activity = mainActivityOpening("gozo://trackrecorder")
    if (!locationAllowed) answerPermissionRequest(activity, allow = false)
    repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
    val screen = allFragments(activity.supportFragmentManager).filterIsInstance<app.fragments.TrackRecorderFragment2>().single().requireView()
    screen.findViewById<android.view.View>(R.id.start_button).performClick()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    return Triple(activity, screen, service)
}

/** Grants location, binds the recorder service as a device would and signs the demo user in; returns the service. */
fun recorderReadyToStart(app: StandInServerApplication): com.zendelix.showcase.trackrecorder.TrackRecorderService {
    shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
    shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager).apply {
        setLocationEnabled(true)
        setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true)
    }
    return boundRecorderService(app).also { signInWithSyncedProfile(app) }
}

/** Creates the recorder service and binds it when the app asks, as a device does (Robolectric binds nothing by itself); returns it. */
fun boundRecorderService(app: android.app.Application): com.zendelix.showcase.trackrecorder.TrackRecorderService =
    Robolectric.buildService(com.zendelix.showcase.trackrecorder.TrackRecorderService::class.java).create().get().also {
        shadowOf(app).setComponentNameAndServiceForBindService(android.content.ComponentName(app, com.zendelix.showcase.trackrecorder.TrackRecorderService::class.java), it.onBind(Intent()))
    }

/** Opens the settings from the drawer's Settings item, as a user does; returns the settings' entries once shown. */
fun settingsFromDrawer(activity: MainActivity): SettingsFragment.Preferences {
    activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.item_main_settings, 0)
    var entries: SettingsFragment.Preferences? = null
    idleUntil {
        val settings = activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) as? SettingsFragment
        entries = settings?.childFragmentManager?.findFragmentById(R.id.fragment_container) as? SettingsFragment.Preferences
        entries?.preferenceScreen != null
    }
    return entries!!
}

/** Taps the settings entry [key]; returns the page shown in the main container once it is no longer the settings. */
fun SettingsFragment.Preferences.open(key: String): androidx.fragment.app.Fragment {
    findPreference<Preference>(key)!!.performClick()
    val fragments = requireActivity().supportFragmentManager
    idleUntil { fragments.findFragmentById(R.id.main_fragment_container) !is SettingsFragment }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    return fragments.findFragmentById(R.id.main_fragment_container)!!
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

/** Waits until a view showing [text] appears under the view of [fragment], then clicks it, or the row or button around it that takes the click. */
fun clickOnceShown(fragment: Fragment, text: String) {
    idleUntil { fragment.view?.let { viewShowing(it, text) } != null }
    val shown = viewShowing(fragment.requireView(), text)!!
    (generateSequence(shown) { it.parent as? View }.firstOrNull { it.hasOnClickListeners() } ?: shown).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Long-presses the row of [list] showing [text], as a user starts the list's action mode, and picks [menuItemId] from its menu. */
fun pickFromRowActionMode(list: app.gallery2.SnippetListFragment, text: String, menuItemId: Int) {
    generateSequence(viewShowing(list.requireView(), text)) { it.parent as? View }.first { it.isLongClickable }.performLongClick()
    list.adapter.actionMode!!.menu.performIdentifierAction(menuItemId, 0)
}

/** Confirms the alert dialog that [activity] shows, as a user taps its positive button. */
fun confirmAlert(activity: FragmentActivity) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    val alert = allFragments(activity.supportFragmentManager).filterIsInstance<dialog.AlertDialogFragment>().single()
    (alert.dialog as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
}

/**
 * Answers the permission request that the device shows, the last one [activity] started, as the user does in the system's
 * dialog: grants the permissions if [allow], then hands the answer to the activity as the platform does (until then a
 * device refuses every further request of the app at once, so an unanswered request at the start leaves all later ones
 * unanswered). A request refused that way is never shown, yet Robolectric names it the last requested one (the map asks
 * for the location when the splash closes, at a moment that varies from run to run), so the started request is answered.
 */
fun answerPermissionRequest(activity: android.app.Activity, allow: Boolean) {
    val shown = shadowOf(activity).peekNextStartedActivityForResult() ?: return
    val names = shown.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES") ?: return
    if (allow) shadowOf(activity.application).grantPermissions(*names)
    val results = IntArray(names.size) { if (allow) android.content.pm.PackageManager.PERMISSION_GRANTED else android.content.pm.PackageManager.PERMISSION_DENIED }
    org.robolectric.util.ReflectionHelpers.callInstanceMethod<Unit>(activity, "dispatchRequestPermissionsResult",
        org.robolectric.util.ReflectionHelpers.ClassParameter.from(Int::class.javaPrimitiveType, shown.requestCode),
        org.robolectric.util.ReflectionHelpers.ClassParameter.from(Intent::class.java, Intent(shown.intent).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results)))
    shadowOf(Looper.getMainLooper()).idle()
}

/** With -Dscreenshot=FILE, saves a picture of [root] (drawn by a test in native graphics mode) beside FILE, named with [suffix]. */
fun saveScreenshot(root: View, suffix: String) {
    val file = java.io.File(System.getProperty("screenshot") ?: return).let { java.io.File(it.absoluteFile.parentFile, "${it.nameWithoutExtension}-$suffix.png") }
    val bitmap = android.graphics.Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), android.graphics.Bitmap.Config.ARGB_8888)
    root.draw(android.graphics.Canvas(bitmap))
    file.apply { parentFile?.mkdirs() }.outputStream().use { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
    println("Screenshot: $file")
}

/** Gives the demo user a paid membership on the stand-in (level 1 Pro, 2 Pro+), as the server does for a paying user, then signs them in with their profile synced. */
fun signInAsPayingDemoUser(app: StandInServerApplication, level: Int = 2) {
    app.server.grantMembership("demo@example.invalid", level)
    signInWithSyncedProfile(app)
}

/** Taps [itemId] in the toolbar menu of the item page [page] as a user picks it there; false (nothing tapped) when the page's menu does not show it. */
fun tapPageMenuItem(page: OoiDetailsFragment, itemId: Int): Boolean {
    val menu = page.toolbar!!.menu as androidx.appcompat.view.menu.MenuBuilder
    val item = menu.findItem(itemId)?.takeIf { it.isVisible } ?: return false
    menu.performItemAction(item, 0)
    shadowOf(Looper.getMainLooper()).idle()
    return true
}

/**
 * Grants location, binds the recorder service, signs the demo user in, opens tour 2001's page and taps [itemId] in its
 * menu; once the recorder records, gives it a GPS fix at the tour's start. Returns the activity and the service.
 */
fun recordingFromTourMenu(app: StandInServerApplication, itemId: Int): Pair<MainActivity, com.zendelix.showcase.trackrecorder.TrackRecorderService> {
    shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
    val service = boundRecorderService(app)
    signInWithSyncedProfile(app)
    idleUntil { UserProfileLoader.getInstance(app).value != null }
    val activity = mainActivityOpening("gozo://tour/2001")
    org.junit.Assert.assertTrue(tapPageMenuItem(loadedDetailsPage(activity)!!, itemId))
    idleUntil { service.state == location.TrackRecorderStates.RecordingState.STARTED }
    val fix = android.location.Location(android.location.LocationManager.GPS_PROVIDER).apply {
        latitude = 47.2567; longitude = 10.5106; altitude = 560.0; accuracy = 5f; speed = 1.2f; time = System.currentTimeMillis()
    }
    shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager).simulateLocation(fix)
    repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
    return activity to service
}

/** Taps the main map of [activity] at [x], [y] (fractions of its width and height) as a user's finger does, once the map is ready. */
fun tapMap(activity: FragmentActivity, x: Float, y: Float) {
    val map = activity.supportFragmentManager.findFragmentById(R.id.map_fragment) as com.zendelix.showcase.map.MapFragment
    val mapBox = { map.childFragmentManager.findFragmentByTag("map_box_fragment") as? com.zendelix.showcase.map.MapBoxFragment }
    idleUntil { mapBox()?.mapGestalt != null }
    val view = mapBox()!!.mapView!!
    tapView(view, view.width * x, view.height * y)
}

/** Puts a finger down on [view] at [x], [y] (pixels) and lifts it, as a tap; then lets the main looper run a second. */
fun tapView(view: View, x: Float, y: Float) {
    for (action in listOf(android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP)) {
        val time = android.os.SystemClock.uptimeMillis()
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time, action, x, y, 0))
    }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
}

/** As [recordingOnRecorderScreen], with the recorder opened from its tab in the bottom bar, as a user reaches it. */
fun recordingOnRecorderTab(application: StandInServerApplication): Triple<MainActivity, View, com.zendelix.showcase.trackrecorder.TrackRecorderService> {
    val service = recorderReadyToStart(application)
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val bar = activity.findViewById<com.google.android.material.navigation.NavigationBarView>(R.id.bottom_navigation_view)
    bar.selectedItemId = (0 until bar.menu.size()).map { bar.menu.getItem(it) }.first { it.title == "Recorder" }.itemId
    val recorder = screenShown<app.fragments.TrackRecorderFragment2>(activity)!!
    repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
    recorder.requireView().findViewById<View>(R.id.start_button).performClick()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    return Triple(activity, recorder.requireView(), service)
}

/**
 * Opens the challenges list through its link and taps Sign up on [title]'s row of the list of all challenges (the featured
 * gallery above it shows the challenge too, without sign-up).
 */
fun signUpInChallengesList(title: String) {
    val list = screenShown<app.fragments.ChallengesFragment>(mainActivityOpening("zendelix://challenges"))!!
    var row: View? = null
    idleUntil(300) { row = list.view?.findViewById<View>(R.id.all_challenges_content_container)?.let { viewShowing(it, title) }; row != null }
    var card = row!!
    while (card.findViewById<View>(R.id.signup_button) == null) card = card.parent as View
    card.findViewById<View>(R.id.signup_button).performClick()
}

/** Picks Offline maps in the speed dial of the main map of [activity], once the map is ready, as a user opens the Offline maps page. */
fun offlineModeFromSpeedDial(activity: FragmentActivity) {
    val map = activity.supportFragmentManager.findFragmentById(R.id.map_fragment) as com.zendelix.showcase.map.MapFragment
    var ready = false
    map.runWithMapBox { ready = true }
    idleUntil(100) { ready }
    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity)
        .sendBroadcast(app.ui.fragments.SpeedDialFragment.SpeedDialItemReceiver.createIntent(R.id.map_offline_mode))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
}

/** [view]'s bounds on the screen, whole even where a view over it hides part of it. */
fun screenRect(view: View) = IntArray(2).also { view.getLocationOnScreen(it) }.let { android.graphics.Rect(it[0], it[1], it[0] + view.width, it[1] + view.height) }

/**
 * Presses Back as a user does: the back key goes down and up through [window]'s key dispatch (an activity's
 * onKeyUp → onBackPressed, where MainActivity does its own back handling; a dialog for the dialog's window).
 */
fun pressBack(window: android.view.Window.Callback) =
    listOf(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.ACTION_UP).forEach { window.dispatchKeyEvent(android.view.KeyEvent(it, android.view.KeyEvent.KEYCODE_BACK)) }

/**
 * Closes the first-start tutorial over the map of [activity] with its page's close button, as a new user does before
 * using the map, and waits until the map has settled: the tutorial's end zooms to the project area and searches it,
 * so this returns once that search's list has loaded.
 */
fun closeFirstStartTutorial(activity: FragmentActivity) {
    var wizard: app.action2.KnowledgePageSliderDialogFragment? = null
    idleUntil(300) { wizard = allFragments(activity.supportFragmentManager).filterIsInstance<app.action2.KnowledgePageSliderDialogFragment>().firstOrNull { it.tag == "tag_tutorial_wizard_dialog" }; wizard?.dialog?.isShowing == true }
    val pages = wizard!!.childFragmentManager
    var close: View? = null
    idleUntil(100) { close = pages.fragments.filterIsInstance<app.action2.ActionRequest>().firstOrNull { it.config.target == wizard!!.knowledgePageConfigs.first().target }?.view?.findViewById(R.id.knowledge_page_close); close?.isShown == true }
    tapView(close!!, close!!.width / 2f, close!!.height / 2f)
    idleUntil(100) { wizard!!.dialog == null }
    val search = activity.supportFragmentManager.fragments.filterIsInstance<app.fragments.MapSearchFragment>().single()
    val list = { search.childFragmentManager.findFragmentByTag("ooi_list_fragment") as? app.gallery2.SnippetListFragment }
    idleUntil(100) { list()?.let { it.items != null && !it.isRefreshing } == true }
}

/** The button a toolbar shows for its navigation icon (the arrow, or a close X). */
fun navigationButton(toolbar: androidx.appcompat.widget.Toolbar) =
    (0 until toolbar.childCount).map(toolbar::getChildAt).filterIsInstance<android.widget.ImageButton>().single { it.drawable === toolbar.navigationIcon }

/** Types [text] into the map's search and taps its "enter coordinates" row (the row titled with the text itself). */
fun enterCoordinates(activity: MainActivity, text: String) {
    val search = activity.supportFragmentManager.fragments.filterIsInstance<app.fragments.MapSearchFragment>().single()
    search.searchView.show()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    search.searchView.editText.setText(text)
    val list = { under(search.suggestFragment.requireView(), androidx.recyclerview.widget.RecyclerView::class.java).firstOrNull() }
    idleUntil { list()?.let { l -> (0 until l.childCount).any { viewShowing(l.getChildAt(it), text) != null } } == true }
    val rows = list()!!
    (0 until rows.childCount).map { rows.getChildAt(it) }.first { viewShowing(it, text) != null }.performClick()
    repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)).also { Thread.sleep(20) } }
}

/** Every view of [type] under [view]. */
fun <T : View> under(view: View, type: Class<T>): List<T> = if (type.isInstance(view)) listOf(type.cast(view)!!)
    else (view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { under(group.getChildAt(it), type) } }.orEmpty()

/** Beside the falls, the Audio guide screen as a user opens it (map options, its onboarding's Let's go), with the guide's
 *  service bound as on a device; the notification permission asked at the start is refused. */
fun audioGuideScreenBesideTheFalls(app: StandInServerApplication): Triple<MainActivity, app.fragments.AudioGuideFragment, com.zendelix.showcase.content.audioguide.player.AudioGuideService> {
    shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager).apply {
        setLocationEnabled(true)
        simulateLocation(android.location.Location(android.location.LocationManager.GPS_PROVIDER).apply { latitude = 47.2715; longitude = 10.5391; accuracy = 5f; time = System.currentTimeMillis() })
    }
    val service = Robolectric.buildService(com.zendelix.showcase.content.audioguide.player.AudioGuideService::class.java).create().get()
    shadowOf(app).setComponentNameAndServiceForBindService(android.content.ComponentName(app, com.zendelix.showcase.content.audioguide.player.AudioGuideService::class.java), service.onBind(Intent()))
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    answerPermissionRequest(activity, allow = false) // the notifications, asked at the start
    val options = activity.findViewById<View>(R.id.button_additional_map_options)
    idleUntil(100) { options.isShown }
    options.performClick()
    var onboarding: Fragment? = null
    idleUntil { onboarding = allFragments(activity.supportFragmentManager).firstOrNull { it.tag == "dialog_audioguide_onboarding" }; onboarding?.view != null }
    clickOnceShown(onboarding!!, activity.getString(R.string.lets_go))
    return Triple(activity, screenShown(activity)!!, service)
}

/** Taps the header image of a details [page], which opens its gallery in the image viewer. */
fun tapHeaderImage(page: OoiDetailsFragment) {
    val slider = page.requireView().findViewById<ViewGroup>(R.id.primary_image_slider_view_pager)
    (0 until slider.childCount).map { slider.getChildAt(it) }.flatMap { listOf(it) + ((it as? ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) } ?: emptyList()) }
        .first { it is android.widget.ImageView && it.hasOnClickListeners() }.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Opens the planner from the bottom bar; the map's callout for a place the user picked on it creates a POI there, and
 *  its editor opens. */
fun newPoiEditorFromPlannerMap(activity: MainActivity): app.fragments.EditPoiFragment {
    val bottomBar = activity.findViewById<com.google.android.material.navigation.NavigationBarView>(R.id.bottom_navigation_view)
    bottomBar.selectedItemId = (0 until bottomBar.menu.size()).map { bottomBar.menu.getItem(it) }.first { it.title == "Planner" }.itemId
    val mapModule = { allFragments(activity.supportFragmentManager).filterIsInstance<app.fragments.MapModuleFragment>().firstOrNull() }
    idleUntil { mapModule()?.view != null }
    val map = activity.supportFragmentManager.findFragmentById(R.id.map_fragment) as com.zendelix.showcase.map.MapFragment
    val callout = mapModule()!!.onSnippetInfoView(map, app.ui.fragments.SnippetFactory.locationSnippet(activity.application, com.zendelix.sdk.objects.ApiLocation(47.26, 10.52)))!!
    viewShowing(callout, activity.getString(R.string.poi_create))!!.performClick()
    return screenShown(activity)!!
}
