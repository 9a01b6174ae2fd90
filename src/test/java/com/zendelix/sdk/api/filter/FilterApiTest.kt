package com.zendelix.sdk.api.filter

import android.app.Application
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.search.SearchType
import com.zendelix.sdk.pointAtStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.server.ContentServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FilterApiTest {

    private val server = ContentServer()
    private lateinit var oax: OAX

    @Before
    fun pointAtServer() {
        pointAtStandIn(RuntimeEnvironment.getApplication(), server)
        oax = OAX(RuntimeEnvironment.getApplication())
    }

    @After
    fun stopServer() = server.stop()

    /**
     * Only the first page of up to 20 results is read. Each title is taken with !!, so a null
     * entry fails the test.
     */
    private fun titles(query: FilterQuery) = oax.filterX().findOoiSnippets(query).pager(20).next()!!.sync()!!.map { it!!.title }

    @Test
    fun theFilterOffersTheTypesCategoriesAndACategoryExcludesTheOthers() {
        val settings = oax.filterX().loadFilterSettings(FilterType.TOUR, null).sync()!!
        // Exactly one returned setting must be named categories, and its UI values list the tour
        // categories in order.
        assertEquals(listOf("Hiking", "Mountain hike"), settings.single { it.name == "categories" }.getUI().values.map { it.title })

        val tours = FilterQueryX.builder().type(SearchType.TOUR)
        assertEquals(listOf("Lake Loop", "Summit Trail"), titles(tours.build()))
        // The same builder is reused. Adding c-tour-mountain to it narrows the two tours down to
        // Summit Trail alone.
        assertEquals(listOf("Summit Trail"), titles(tours.addMultiValueParameterValue("categories", "c-tour-mountain").build()))
    }

    @Test
    fun aFilterWithoutATypeIsAnsweredByTheTextSearch() {
        // With only a text query and no type, the search still finds the salt mine by its title.
        assertEquals(listOf("Old Salt Mine"), titles(FilterQueryX.builder().query("salt").build()))
    }
}
