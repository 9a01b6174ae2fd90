/*
 * Walks a gastronomy entry through the gastronomies repository. The entry is built from a Bundle
 * of title, text and location and is refused while it has no category. It is then created with a
 * category, updated and read back by its local id. The repository is looked up by type and cast to
 * Repository<Gastronomy> under an unchecked-cast suppression. The final checks show the entry
 * stays local: a sync ends in StartAbortedError and the server's gastronomy id list is empty.
 */
package com.zendelix.sdk.api.sync

import android.app.Application
import android.os.Bundle
import com.zendelix.sdk.api.sync.engine.StartAbortedError
import com.zendelix.sdk.deviceKeyStoreAndServerRule
import com.zendelix.sdk.initializedRepositories
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.signInAsDemoUser
import com.zendelix.sdk.utils.BundleUtils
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
class GastronomySyncTest {

    private val server = ContentServer()

    @get:Rule
    val deviceKeyStoreAndServer = deviceKeyStoreAndServerRule(server)

    @Test
    fun aGastronomyEntryWithItsCategoryIsKeptAndEditedOnTheDeviceOnly() {
        val context = RuntimeEnvironment.getApplication()
        val oa = signInAsDemoUser(context, server)
        @Suppress("UNCHECKED_CAST")
        val gastros = initializedRepositories(context).getRepositoryByType(Repository.Type.GASTRONOMIES) as Repository<Gastronomy>

        // newItem reads title and text from the Bundle and a location stored with BundleUtils. The
        // same Bundle feeds both newItem calls, so the two create attempts differ only in the
        // category.
        val args = Bundle().apply { putString("title", "Lakeside Inn"); putString("text", "Fish from the lake"); BundleUtils.put(this, "location", ApiLocation(47.25, 10.51)) }
        // The screen has the user pick a category; an entry without one can't be stored.
        assertNull(gastros.create(gastros.newItem(args)))
        val restaurant = Category.builder().id("c-gastro").title("Restaurant").ooiType(OoiType.GASTRONOMY).build()
        // create returns null when it refuses an item, hence the !! after it. sync() then gives
        // the stored item, whose local id is used for the update and the reload.
        val local = gastros.create(gastros.newItem(args).newBuilder().category(restaurant).build())!!.sync()!!
        // The update replaces the texts with a long text only. The title and the category set at
        // creation must survive it, which the assertions below check.
        gastros.update(local.newBuilder().texts(Texts.builder().longText("Fish and cake").build()).build())!!.sync()

        val stored = gastros.load(local.getLocalId()).sync()!!
        assertEquals("Lakeside Inn", stored.title)
        assertEquals("Restaurant", stored.category.title)
        assertEquals("Fish and cake", stored.texts.long)
        // Gastronomy entries are not synchronised: they stay on the device.
        assertTrue(gastros.sync(SyncTrigger.USER, false) is StartAbortedError)
        assertTrue(oa.communityX().synchronization().loadGastronomyIds().sync()!!.ids.isEmpty())
    }
}
