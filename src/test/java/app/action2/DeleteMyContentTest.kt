package app.action2

import android.app.Application
import android.os.Bundle
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.sdk.api.sync.getBackendId
import com.zendelix.sdk.api.sync.getLocalId
import com.zendelix.sdk.deviceKeyStoreAndServerRule
import com.zendelix.sdk.initializedRepositories
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.signInAsDemoUser
import com.zendelix.sdk.utils.BundleUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.server.ContentServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeleteMyContentTest {

    private val server = ContentServer()

    @get:Rule
    val deviceKeyStoreAndServer = deviceKeyStoreAndServerRule(server)

    @Test
    fun deleteIsOfferedOnlyForMyOwnPoiAndRemovesItFromTheServer() {
        val context = RuntimeEnvironment.getApplication()
        val oa = signInAsDemoUser(context, server)
        @Suppress("UNCHECKED_CAST")
        val pois = initializedRepositories(context).getRepositoryByType(Repository.Type.POIS) as Repository<Poi>
        val args = Bundle().apply { putString("title", "My Spot"); BundleUtils.put(this, "location", ApiLocation(47.26, 10.52)) }
        val local = pois.create(pois.newItem(args))!!.sync()!!
        assertNull(pois.sync(SyncTrigger.USER, false))
        val mine = pois.load(local.getLocalId()).sync()!!
        val id = mine.getBackendId()!!
        val foreign = oa.contents().loadPois(listOf("1001")).sync()!!.single()

        assertTrue(OoiAction.DELETE.isAvailable(context, mine))
        assertFalse(OoiAction.DELETE.isAvailable(context, foreign))
        assertNull(pois.delete(foreign))

        pois.delete(mine)!!.sync()
        assertNull(pois.sync(SyncTrigger.USER, false))
        assertEquals(listOf<String>(), oa.communityX().synchronization().loadPoiIds().sync()!!.ids)
        assertTrue(oa.contents().loadPois(listOf(id)).sync().orEmpty().isEmpty())
    }
}
