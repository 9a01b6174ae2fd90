package app.map

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

/**
 * Map-side source of the map content: the map the content is drawn on, the main-thread handler
 * style changes are posted to, and the snippets of the user's My Map.
 */
class OoiDataSource(context: Context) {
    private val context = context.applicationContext

    var map: MapboxMap? = null

    val handler = Handler(Looper.getMainLooper())

    private val myMap get() = RepositoryManager.instance(context).myMap

    fun hasSnippet(id: String): Boolean = myMap.hasId(id, true)

    fun hasAnySnippet(ids: List<String>): Boolean = ids.any { hasSnippet(it) }

    fun getSnippets(ids: List<String>): BaseRequest<List<OoiSnippet>> =
        OAX(context).contents().loadOoiSnippets(ids.filter { hasSnippet(it) })
}
