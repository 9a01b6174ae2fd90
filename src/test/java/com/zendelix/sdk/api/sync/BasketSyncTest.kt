package com.zendelix.sdk.api.sync

import android.app.Application
import android.os.Bundle
import com.zendelix.sdk.api.sync.query.BasketsRepositoryQuery
import com.zendelix.sdk.deviceKeyStoreAndServerRule
import com.zendelix.sdk.initializedRepositories
import com.zendelix.sdk.signInAsDemoUser
import org.junit.Assert.assertEquals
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
class BasketSyncTest {

    private val server = ContentServer()

    @get:Rule
    val deviceKeyStoreAndServer = deviceKeyStoreAndServerRule(server)

    @Test
    fun aNewListIsStoredLocallyReachesTheServerAndItsNewTitleFollows() {
        val context = RuntimeEnvironment.getApplication()
        val oa = signInAsDemoUser(context, server)
        val manager = initializedRepositories(context)
        val baskets = manager.baskets

        val local = baskets.create(baskets.newItem(Bundle().apply { putString(BasketsRepository.ARG_TITLE, "Weekend Ideas") }))!!.sync()!!
        val mine = baskets.loadBaskets(BasketsRepositoryQuery.builder().build()).sync()!!.map { it.title }
        assertTrue("Weekend Ideas" in mine)
        assertNull(baskets.sync(SyncTrigger.USER, false))

        val id = baskets.load(local.getLocalId()).sync()!!.getBackendId()!!
        assertEquals("Weekend Ideas", oa.contents().loadBasket(id).sync()!!.title)

        baskets.tryUpdate(oa.contents().loadBasket(id).sync()!!.newBuilder().title("Weekend Trips").build()).sync()
        assertNull(baskets.sync(SyncTrigger.USER, false))
        assertEquals("Weekend Trips", oa.contents().loadBasket(id).sync()!!.title)
    }
}
