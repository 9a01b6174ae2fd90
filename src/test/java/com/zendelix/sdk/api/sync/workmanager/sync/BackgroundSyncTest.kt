/*
 * Runs the whole app under StandInServerApplication. It logs in, starts MainActivity, creates a
 * POI through the repositories and asks the RepositoryManager for a POI sync, which runs as
 * WorkManager unique work. The test waits for that work instead of syncing itself. It then reads
 * the backend id from the reloaded POI and looks for the title in the server's content for that
 * id.
 */
package com.zendelix.sdk.api.sync.workmanager.sync

import android.os.Bundle
import androidx.work.WorkManager
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.sdk.api.sync.getBackendId
import com.zendelix.sdk.api.sync.getLocalId
import com.zendelix.sdk.fullyInitializedRepositories
import com.zendelix.sdk.idleUntil
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.standInContent
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.StandInServerApplication
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** From the program's start: a POI created in the app reaches the stand-in through the app's own queued background sync. */
@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class BackgroundSyncTest {

    private val app get() = RuntimeEnvironment.getApplication() as StandInServerApplication

    @After
    fun stopServer() = app.server.stop()

    @Test
    fun aPoiCreatedInTheAppIsOnTheStandInAfterTheBackgroundSync() {
        OAX(app).communityX().user().login("demo@example.invalid", "demo-pass").sync()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val manager = fullyInitializedRepositories(app)

        @Suppress("UNCHECKED_CAST")
        val pois = manager.getRepositoryByType(Repository.Type.POIS) as Repository<Poi>
        val args = Bundle().apply { putString("title", "Bench by the Lake"); BundleUtils.put(this, "location", ApiLocation(47.26, 10.52)) }
        val local = pois.create(pois.newItem(args))!!.sync()!!
        manager.requestSync(SyncTrigger.USER, Repository.Type.POIS)

        val work = WorkManager.getInstance(app)
        // The unique work name must match the one the sync is enqueued under. With any other name
        // the list is empty, all() on it is true at once, and the wait ends before any sync.
        val syncs = { work.getWorkInfosForUniqueWork("sync_manager_work_name").get() }
        // Waits until every work item is finished, whether it succeeded, failed or was cancelled;
        // the printout shows which of these states each ended in.
        idleUntil(300) { syncs().all { it.state.isFinished } }
        println("Sync work: " + syncs().map { it.state })
        // The reloaded POI's backend id is the test's evidence that the upload happened, and it
        // then selects the server's copy to search.
        val id = pois.load(local.getLocalId()).sync()?.getBackendId()
        assertNotNull(id)
        assertTrue(standInContent(app, id!!).contains("Bench by the Lake"))
    }
}
