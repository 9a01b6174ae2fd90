package com.zendelix.sdk

import android.content.Context
import android.net.Uri
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.preference.PreferenceManager
import androidx.work.Configuration
import androidx.work.WorkManager
import com.zendelix.gozo.R
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncTrigger
import org.junit.rules.ExternalResource
import org.junit.rules.TestRule
import org.robolectric.Shadows.shadowOf
import stubs.keystore.AndroidKeyStoreProvider
import stubs.server.ContentServer
import com.fasterxml.jackson.databind.ObjectMapper
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** Starts [server] and points the app at it through the developer server override in its settings. */
fun pointAtStandIn(context: Context, server: ContentServer) {
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putBoolean(context.getString(R.string.serverOverrideEnabledKey), true)
        .putString(context.getString(R.string.serverOverrideKey), context.getString(R.string.otherValue))
        .putString(context.getString(R.string.customServerUrlKey), "127.0.0.1:${server.start()}")
        .commit()
}

/** Lets the main looper run in 100 ms steps, while the server answers on other threads, until [condition] holds or [timeoutSteps] steps pass. */
fun idleUntil(timeoutSteps: Int = 150, condition: () -> Boolean) =
    repeat(timeoutSteps) { if (!condition()) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)).also { Thread.sleep(100) } }

/**
 * Lets the main looper run as [idleUntil] does until [condition] holds, asking the app for a sync of [type] as a user's pull
 * does (through WorkManager, one sync at a time) while it does not: at the start and then every 40 steps.
 */
fun idleUntilSynced(context: Context, type: Repository.Type, timeoutSteps: Int = 300, condition: () -> Boolean) {
    var waited = 0
    idleUntil(timeoutSteps) { condition() || false.also { if (waited++ % 40 == 0) RepositoryManager.instance(context).requestSync(SyncTrigger.USER, type) } }
}

/** The app's RepositoryManager, once all its repositories are initialized (WorkManager already started). */
fun fullyInitializedRepositories(context: Context, timeoutSteps: Int = 200): RepositoryManager {
    val manager = RepositoryManager.instance(context)
    var ready = false
    manager.waitFullyInitialized { ready = it }
    idleUntil(timeoutSteps) { ready }
    return manager
}

/** Starts WorkManager and returns the RepositoryManager once all its repositories are initialized. */
fun initializedRepositories(context: Context): RepositoryManager {
    WorkManager.initialize(context, Configuration.Builder().build())
    return fullyInitializedRepositories(context)
}

/** Points the app at [server] and signs the demo user in there; returns the signed-in OAX. */
fun signInAsDemoUser(context: Context, server: ContentServer): OAX {
    pointAtStandIn(context, server)
    return OAX(context).also { it.communityX().user().login("demo@example.invalid", "demo-pass").sync() }
}

/** Signs the demo user in, waits for the repositories and syncs the user's profile; returns the session token. */
fun signInWithSyncedProfile(context: Context, timeoutSteps: Int = 150): String {
    val token = OAX(context).communityX().user().login("demo@example.invalid", "demo-pass").sync()!!.token
    fullyInitializedRepositories(context, timeoutSteps).userProfile.sync(SyncTrigger.USER, false)
    return token
}

/** Every fragment under [fragmentManager], child fragments included. */
fun allFragments(fragmentManager: FragmentManager): List<Fragment> = fragmentManager.fragments.flatMap { listOf(it) + allFragments(it.childFragmentManager) }

/** A JUnit rule that installs the device key store before each test and stops [server] after it. */
fun deviceKeyStoreAndServerRule(server: ContentServer): TestRule = object : ExternalResource() {
    override fun before() { AndroidKeyStoreProvider.install() }
    override fun after() { server.stop() }
}

/** The stand-in's own answer for content [id], read over plain HTTPS from the server the app is pointed at, outside the app. */
fun standInContent(context: Context, id: String): String {
    val host = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.customServerUrlKey), null)
    return URL("https://$host/api/v2/project/demo/contents/$id?key=demo-key").readText()
}

/** The signed-in user's profile as the stand-in holds it (the user with session [token]), read outside the app. */
fun standInProfile(context: Context, token: String): String {
    val host = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.customServerUrlKey), null)
    val connection = URL("https://$host/api/v2/project/demo/sync/user/profile?key=demo-key").openConnection() as HttpURLConnection
    connection.setRequestProperty("Authorization", "Bearer $token")
    return connection.inputStream.use { it.readBytes().decodeToString() }
}

/**
 * Signs [username] in on the stand-in as the web portal's sign-in page at [pageUrl] does, with that page's project and
 * key; returns the session token that the portal hands back to the app in its logon link.
 */
fun portalSignIn(pageUrl: String, username: String, password: String): String {
    val page = Uri.parse(pageUrl)
    val login = URL("https://${page.authority}/api/v2/project/${page.getQueryParameter("proj")}/community/login?key=${page.getQueryParameter("key")}")
    val connection = login.openConnection() as HttpURLConnection
    connection.requestMethod = "POST"
    connection.doOutput = true
    connection.setRequestProperty("Content-Type", "application/json")
    val mapper = ObjectMapper()
    connection.outputStream.use { it.write(mapper.writeValueAsBytes(mapOf("username" to username, "password" to password))) }
    return connection.inputStream.use { mapper.readTree(it) }.path("data").path("token").asText()
}
