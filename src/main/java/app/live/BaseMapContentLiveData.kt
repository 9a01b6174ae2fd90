package app.live

import android.app.Application
import androidx.lifecycle.MutableLiveData
import app.display.SingletonHolder
import app.map.OoiDataSource
import app.map.OoiMapLoader
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.avalanchereport.AvalancheReportQuery
import com.zendelix.sdk.api.map.MapQuery
import com.zendelix.sdk.api.nearby.NearbyQuery
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * Collects map content sources into one [OoiMapLoader]. Area sources load for the visible map
 * area given to [updateMapLayers], and only while the layer they belong to is enabled.
 */
abstract class BaseMapContentLiveData(application: Application) : CompositeLiveData<OoiMapLoader>(application) {

    protected val dataSource = OoiDataSource(application)
    protected val mapLoader = OoiMapLoader(dataSource)

    var zoomLevel: Number? = null
        private set
    var boundingBox: BoundingBox? = null
        private set

    private val areaSources = mutableListOf<Pair<MapAreaLiveData<*>, () -> Boolean>>()

    /** Adds [source] and loads it for the visible area whenever [enabled] is true. */
    protected fun <T, L : MapAreaLiveData<T>> addAreaSource(source: L, enabled: () -> Boolean, onChanged: (T?) -> Unit): L {
        areaSources.add(source to enabled)
        addSource(source, onChanged)
        return source
    }

    /** Remembers the visible area and loads it for every enabled area source. */
    open fun updateMapLayers(zoom: Double, box: BoundingBox) {
        zoomLevel = zoom
        boundingBox = box
        areaSources.forEach { (source, enabled) -> if (enabled()) source.load(box) }
    }

    override fun refreshData() {
        refreshSources()
    }

    /** Applies [block] to a builder of the loader and publishes the loader. */
    protected fun edit(caller: String, block: (OoiMapLoader.Builder) -> Unit) {
        mapLoader.createBuilder().also(block).apply(application, caller)
        value = mapLoader
    }
}

/** Content of one map area, loaded again for each new area. */
abstract class MapAreaLiveData<T>(application: Application) : BroadcastLiveData<T>(application) {
    private var area: BoundingBox? = null
    private var pending: BaseRequest<T>? = null

    protected abstract fun createRequest(box: BoundingBox): BaseRequest<T>

    fun load(box: BoundingBox) {
        area = box
        refreshData()
    }

    override fun refreshData() {
        val box = area ?: return
        pending?.cancel()
        pending = createRequest(box).also { request -> request.async { value = it } }
    }

    protected fun mapQuery(box: BoundingBox): MapQuery = MapQuery.builder().boundingBox(box).build()
}

class WebcamsLiveData(application: Application) : MapAreaLiveData<List<WebcamSnippet>>(application) {
    override fun createRequest(box: BoundingBox) = oax.map().loadWebcamSnippets(mapQuery(box))
}

class ImagesLiveData(application: Application) : MapAreaLiveData<List<ImageSnippet>>(application) {
    override fun createRequest(box: BoundingBox) = oax.map().loadImageSnippets(mapQuery(box))
}

class AudioGuideLiveData private constructor(application: Application) : MapAreaLiveData<List<OoiDetailed>>(application) {
    override fun createRequest(box: BoundingBox) = oax.map().loadAudioGuides(mapQuery(box))
    companion object : SingletonHolder<AudioGuideLiveData, Application>(::AudioGuideLiveData)
}

class AlertsLiveData private constructor(application: Application) : MapAreaLiveData<List<OoiDetailed>>(application) {
    override fun createRequest(box: BoundingBox) = oax.map().loadAlerts(mapQuery(box))
    companion object : SingletonHolder<AlertsLiveData, Application>(::AlertsLiveData)
}

class InteractiveLiveData private constructor(application: Application) : MapAreaLiveData<List<OoiSnippet>>(application) {
    override fun createRequest(box: BoundingBox) = oax.map().loadInteractiveElementSnippets(mapQuery(box))
    companion object : SingletonHolder<InteractiveLiveData, Application>(::InteractiveLiveData)
}

class NearbyInfoLiveData private constructor(application: Application) : MapAreaLiveData<List<OoiDetailed>>(application) {
    override fun createRequest(box: BoundingBox): BaseRequest<List<OoiDetailed>> =
        oax.nearby().findOois(NearbyQuery.builder().bbox(box).build())
    companion object : SingletonHolder<NearbyInfoLiveData, Application>(::NearbyInfoLiveData)
}

/** The current avalanche reports; they cover whole regions, so they do not depend on the area. */
class AvalancheLiveData(application: Application) : BroadcastLiveData<List<AvalancheReportSnippet>>(application) {
    private var pending: BaseRequest<List<AvalancheReportSnippet>>? = null

    override fun refreshData() {
        pending?.cancel()
        pending = oax.avalancheReport().loadAvalancheReportSnippets(AvalancheReportQuery.builder().build())
            .also { request -> request.async { value = it } }
    }
}

/** The reachability area computed for the map, or null when there is none. */
class ReachabilityLiveData private constructor() : MutableLiveData<OoiDetailed?>() {
    fun hasValue(): Boolean = value != null
    companion object : SingletonHolder<ReachabilityLiveData, Application>({ ReachabilityLiveData() })
}

/** The route currently shown on the map, or null when there is none. */
class RoutingLiveData private constructor() : MutableLiveData<OoiDetailed?>() {
    fun clear() {
        value = null
    }
    companion object : SingletonHolder<RoutingLiveData, Application>({ RoutingLiveData() })
}
