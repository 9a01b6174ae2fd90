package app.viewmodel

import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.idleUntil
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.StandInServerApplication
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class RelatedAreaLoaderTest {

    private val app = RuntimeEnvironment.getApplication() as StandInServerApplication

    @After
    fun stopServer() = app.server.stop()

    private fun protectedAreasOf(id: String, type: String): List<String>? {
        val snippet = ObjectMappers.getSharedMapper().readValue("""{"id":"$id","type":"$type","title":"x"}""", OoiSnippet::class.java)
        val loader = RelatedAreaLoader(snippet, app)
        loader.register()
        // isValueSet tells a loader that answered with an empty list apart from one that never set
        // a value, and the null case below relies on that.
        idleUntil(100) { loader.isValueSet() }
        return loader.value?.map { it.title }
    }

    @Test
    fun onlyTheReserveAroundTheItemIsFoundAndAnIdThatIsNoNumberAsksNothing() {
        assertEquals(listOf("Lake Valley Nature Reserve"), protectedAreasOf("2001", "tour"))
        // Item 1003 is answered, but with no area around it.
        assertEquals(emptyList<String>(), protectedAreasOf("1003", "poi"))
        // A non-numeric id leaves the value unset, so the helper returns null rather than an empty
        // list.
        assertEquals(null, protectedAreasOf("local-1", "tour"))
    }
}
