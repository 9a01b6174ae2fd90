/*
 * Starts the app under StandInServerApplication and checks three start-up duties. The first is the
 * notification channels and their importance. The second is the API server chosen from shared
 * preferences. The third is the clean-up run by clearAllCaches, which must turn offline mode off
 * and empty the recent searches. OAX(app).configuration is read again after each preference
 * commit, and each read reflects the preferences as they stand.
 */
package com.zendelix.showcase

import android.app.NotificationManager
import android.content.Context
import androidx.preference.PreferenceManager
import app.offline.OfflineSettings
import app.search.RecentSearches
import com.zendelix.gozo.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.idleUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class AppStartServicesTest {

    private val app get() = RuntimeEnvironment.getApplication() as StandInServerApplication

    @After
    fun stopServer() = app.server.stop()

    @Test
    fun theAppMakesItsChannelsPicksItsApiServerAndItsLogoutCallbackClearsUserCaches() {
        val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertEquals(setOf("alerts", "offline_downloads", "tracking", "other", "pelvanix", "audioguide"),
            notifications.notificationChannels.map { it.id }.toSet())
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel("alerts").importance)
        assertEquals(NotificationManager.IMPORTANCE_LOW, notifications.getNotificationChannel("pelvanix").importance)

        // With no override set, the API server is the local one, whose address begins with
        // 127.0.0.1.
        assertTrue(OAX(app).configuration.apiServer.value.startsWith("127.0.0.1:"))
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // commit() writes synchronously, so the next configuration read already sees the override.
        prefs.edit().putString(app.getString(R.string.serverOverrideKey), app.getString(R.string.developmentValue)).commit()
        assertEquals("testing.zendelix.com", OAX(app).configuration.apiServer.value)
        prefs.edit().putString(app.getString(R.string.serverOverrideKey), app.getString(R.string.otherValue))
            .remove(app.getString(R.string.customServerUrlKey)).commit()
        assertEquals("mobile.zendelix.com", OAX(app).configuration.apiServer.value)
        // With the override switched off, the host set by the last override still holds rather
        // than returning to the local server.
        prefs.edit().putBoolean(app.getString(R.string.serverOverrideEnabledKey), false).commit()
        assertEquals("mobile.zendelix.com", OAX(app).configuration.apiServer.value)

        OfflineSettings(app).setOfflineModeEnabled(true)
        RecentSearches.create(app).saveQuery("lake")
        app.clearAllCaches()
        // Clearing the caches completes later, so the test idles until offline mode reads false
        // before asserting.
        idleUntil(50) { !OfflineSettings.isOfflineModeEnabled(app) }
        assertFalse(OfflineSettings.isOfflineModeEnabled(app))
        assertTrue(RecentSearches.create(app).searchSuggestions().isEmpty())
    }
}
