/*
 * Holds the map's content toggles and pushes the content of each data source onto the map through
 * the base class's edit. Each toggle is a Boolean property delegated to an ObservableProperty.
 * When it actually changes, it tells the static listeners the property's name and re-applies its
 * source's current data. Some toggles also call updateMapLayers or refresh a source when switched
 * on. In init, every source is wired to its apply function with addAreaSource or addSource. Every
 * apply function first passes the builder the ids of the items to show and then adds them, so a
 * disabled toggle or null data passes an empty id list. One instance is kept per application
 * through the SingletonHolder companion.
 */
package app.live

import android.app.Application
import android.content.Context
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import app.display.SingletonHolder
import app.map2.MapConfig
import app.models.NearbyOoiOverlay
import app.models.OfflineMapOverlay
import app.models.ReachabilityOverlay
import app.models.WebcamOverlay
import app.shell.ReachabilityPreferences
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Region
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class MapContentLiveData(application: Application) : BaseMapContentLiveData(application) {
    /**
     * Webcams, avalanche and images sources are created for this instance. The other sources are
     * shared instances taken from their getInstance.
     */
    internal val webcamsLiveData = WebcamsLiveData(application)
    private val avalancheLiveData = AvalancheLiveData(application)

    internal val imagesLiveData = ImagesLiveData(application)
    private val audioGuideLiveData: AudioGuideLiveData = AudioGuideLiveData.getInstance(application)
    private val nearbyLiveData: NearbyInfoLiveData = NearbyInfoLiveData.getInstance(application)
    private val interactiveLiveData = InteractiveLiveData.getInstance(application)
    internal val reachabilityLiveData = ReachabilityLiveData.getInstance(application)
    private val routingLiveData: RoutingLiveData = RoutingLiveData.getInstance(application)
    private val alertsLiveData: AlertsLiveData = AlertsLiveData.getInstance(application)
    internal val offlineMapsLiveData: OfflineMapsLiveData =
        OfflineMapsLiveData.getInstance(application)

    /**
     * Observer class which clears the routing LiveData whenever the value changes
     */
    private inner class ClearOnToggleObserver(initialValue: Boolean) :
        ObservableProperty<Boolean>(initialValue) {
        override fun afterChange(
            property: KProperty<*>,
            oldValue: Boolean,
            newValue: Boolean
        ) {
            // afterChange runs after every assignment, even when the value is unchanged, so
            // setting true on a toggle that is already true sends no notification and does no
            // clearing.
            if (oldValue != newValue) {
                notifyListeners(property.name)
                // Backs myMapEnabled and recentTracksEnabled. Flipping either one clears the
                // routing data.
                routingLiveData.clear()
            }
        }
    }

    /**
     * Backs offlineMapsEnabled. When it changes, the current offline maps overlay is applied
     * again, so turning it off passes an empty id list.
     */
    inner class VisibilityObserver(initialValue: Boolean) : ObservableProperty<Boolean>(initialValue) {
        override fun afterChange(
            property: KProperty<*>,
            oldValue: Boolean,
            newValue: Boolean
        ) {
            if (oldValue != newValue) {
                notifyListeners(property.name)
                applyOfflineMapsData(offlineMapsLiveData.value)
            }
        }
    }

    /**
     * Backs audioGuideEnabled. It re-applies the audio guide data and, when switched on, also asks
     * for map layers for the current view.
     */
    private inner class SkiLayerObserver(initialValue: Boolean) : ObservableProperty<Boolean>(initialValue) {
        override fun afterChange(
            property: KProperty<*>,
            oldValue: Boolean,
            newValue: Boolean
        ) {
            if (oldValue != newValue) {
                notifyListeners(property.name)
                applyAudioGuideData(audioGuideLiveData.getValue())
                if (newValue) {
                    // The base properties are copied to locals so the null check below smart-casts
                    // them. With zoom 12 and a known bounding box, updateMapLayers gets 12.0. If
                    // either value is null, no layer update happens.
                    val zoomLevel: Number? = zoomLevel
                    val boundingBox: BoundingBox? = boundingBox
                    if (zoomLevel != null && boundingBox != null) {
                        updateMapLayers(
                            zoomLevel.toDouble(),
                            boundingBox
                        )
                    }
                }
            }
        }
    }

    /**
     * Backs nearbyEnabled and re-applies the nearby data.
     */
    private inner class WinterLayerObserver(initialValue: Boolean) : ObservableProperty<Boolean>(initialValue) {
        override fun afterChange(
            property: KProperty<*>,
            oldValue: Boolean,
            newValue: Boolean
        ) {
            if (oldValue != newValue) {
                notifyListeners(property.name)
                applyNearbyData(nearbyLiveData.getValue())
                if (newValue) {
                    val zoomLevel: Number? = zoomLevel
                    val boundingBox: BoundingBox? = boundingBox
                    if (zoomLevel != null && boundingBox != null) {
                        updateMapLayers(
                            zoomLevel.toDouble(),
                            boundingBox
                        )
                    }
                }
            }
        }
    }

    /**
     * Backs interactiveElementsEnabled and re-applies the interactive data.
     */
    private inner class RouteLayerObserver(initialValue: Boolean) : ObservableProperty<Boolean>(initialValue) {
        override fun afterChange(
            property: KProperty<*>,
            oldValue: Boolean,
            newValue: Boolean
        ) {
            if (oldValue != newValue) {
                notifyListeners(property.name)
                applyInteractiveData(interactiveLiveData.getValue())
                if (newValue) {
                    val zoomLevel: Number? = zoomLevel
                    val boundingBox: BoundingBox? = boundingBox
                    if (zoomLevel != null && boundingBox != null) {
                        updateMapLayers(
                            zoomLevel.toDouble(),
                            boundingBox
                        )
                    }
                }
            }
        }
    }

    /**
     * Backs alertsEnabled and re-applies the alerts data.
     */
    private inner class TrafficLayerObserver(initialValue: Boolean) : ObservableProperty<Boolean>(initialValue) {
        override fun afterChange(
            property: KProperty<*>,
            oldValue: Boolean,
            newValue: Boolean
        ) {
            if (oldValue != newValue) {
                notifyListeners(property.name)
                applyAlertsData(alertsLiveData.getValue())
                if (newValue) {
                    val zoomLevel: Number? = zoomLevel
                    val boundingBox: BoundingBox? = boundingBox
                    if (zoomLevel != null && boundingBox != null) {
                        updateMapLayers(
                            zoomLevel.toDouble(),
                            boundingBox
                        )
                    }
                }
            }
        }
    }

    /**
     * Backs avalancheReportEnabled.
     */
    private inner class SnapshotObserver(initialValue: Boolean) : ObservableProperty<Boolean>(initialValue) {
        override fun afterChange(
            property: KProperty<*>,
            oldValue: Boolean,
            newValue: Boolean
        ) {
            if (oldValue != newValue) {
                notifyListeners(property.name)
                applyAvalancheData(avalancheLiveData.getValue())
                if (newValue) {
                    // Switching this on reloads the avalanche data instead of calling
                    // updateMapLayers.
                    avalancheLiveData.refreshData()
                }
            }
        }
    }

    /**
     * Backs imagesEnabled and re-applies the images data.
     */
    private inner class CyclingLayerObserver(initialValue: Boolean) : ObservableProperty<Boolean>(initialValue) {
        override fun afterChange(
            property: KProperty<*>,
            oldValue: Boolean,
            newValue: Boolean
        ) {
            if (oldValue != newValue) {
                notifyListeners(property.name)
                applyImagesData(imagesLiveData.getValue())
                if (newValue) {
                    val zoomLevel: Number? = zoomLevel
                    val boundingBox: BoundingBox? = boundingBox
                    if (zoomLevel != null && boundingBox != null) {
                        updateMapLayers(
                            zoomLevel.toDouble(),
                            boundingBox
                        )
                    }
                }
            }
        }
    }

    /**
     * Backs webcamsEnabled and re-applies the webcams data.
     */
    private inner class HikingLayerObserver(initialValue: Boolean) : ObservableProperty<Boolean>(initialValue) {
        override fun afterChange(
            property: KProperty<*>,
            oldValue: Boolean,
            newValue: Boolean
        ) {
            if (oldValue != newValue) {
                notifyListeners(property.name)
                applyWebcamsData(webcamsLiveData.getValue())
                if (newValue) {
                    val zoomLevel: Number? = zoomLevel
                    val boundingBox: BoundingBox? = boundingBox
                    if (zoomLevel != null && boundingBox != null) {
                        updateMapLayers(
                            zoomLevel.toDouble(),
                            boundingBox
                        )
                    }
                }
            }
        }
    }

    /**
     * Backs reachabilityEnabled. It only re-applies the reachability data and does not touch the
     * map layers.
     */
    private inner class MapModeObserver(initialValue: Boolean) : ObservableProperty<Boolean>(initialValue) {
        override fun afterChange(
            property: KProperty<*>,
            oldValue: Boolean,
            newValue: Boolean
        ) {
            if (oldValue != newValue) {
                notifyListeners(property.name)
                applyReachabilityData(reachabilityLiveData.getValue())
            }
        }
    }
    /**
     * The initial values given to the delegates do not trigger afterChange, so building the object
     * neither notifies listeners nor applies data.
     */
    var webcamsEnabled: Boolean by HikingLayerObserver(false)
    var imagesEnabled: Boolean by CyclingLayerObserver(false)
    var avalancheReportEnabled: Boolean by SnapshotObserver(false)
    var alertsEnabled: Boolean by TrafficLayerObserver(false)
    var audioGuideEnabled: Boolean by SkiLayerObserver(false)
    var nearbyEnabled: Boolean by WinterLayerObserver(false)
    var interactiveElementsEnabled: Boolean by RouteLayerObserver(true)
    /**
     * The saved reachability preference is read only once, when the object is built. Later changes
     * to that preference do not reach this toggle.
     */
    var reachabilityEnabled: Boolean by MapModeObserver(ReachabilityPreferences(application).isEnabled())
    var offlineMapsEnabled: Boolean by VisibilityObserver(true)
    var myMapEnabled: Boolean by ClearOnToggleObserver(false)
    var recentTracksEnabled: Boolean by ClearOnToggleObserver(false)
    /** The map's layer filter and the option the user picked in it. */
    class InteractiveElementsLiveData : androidx.lifecycle.MutableLiveData<app.models.OverlayLayers>() {
        // This is a plain field, so assigning it does not notify the LiveData's observers.
        var selectedFilterOption: app.models.OverlayLayers.FilterOption? = null
    }

    val interactiveElements = InteractiveElementsLiveData()

    /**
     * Follows the same guard as the delegated toggles, notifying with its own name only on a real
     * change, but it applies no data.
     */
    var pelvaNixEnabled: Boolean = false
        set(value) {
            val changed = field != value
            field = value
            if (changed) notifyListeners("pelvaNixEnabled")
        }

    /** The offline maps of the current overlay, empty before it has loaded. */
    val offlineMapsItems: List<OfflineMapOverlay.OfflineMapEntry>
        get() = offlineMapsLiveData.value?.getOfflineMaps() ?: emptyList()

    /**
     * The six area sources also receive a getter for their toggle. The avalanche, reachability and
     * offline maps sources are added without one.
     */
    init {
        addAreaSource(webcamsLiveData, { webcamsEnabled }) { applyWebcamsData(it) }
        addAreaSource(imagesLiveData, { imagesEnabled }) { applyImagesData(it) }
        addAreaSource(audioGuideLiveData, { audioGuideEnabled }) { applyAudioGuideData(it) }
        addAreaSource(nearbyLiveData, { nearbyEnabled }) { applyNearbyData(it) }
        addAreaSource(interactiveLiveData, { interactiveElementsEnabled }) { applyInteractiveData(it) }
        addAreaSource(alertsLiveData, { alertsEnabled }) { applyAlertsData(it) }
        addSource(avalancheLiveData) { applyAvalancheData(it) }
        addSource(reachabilityLiveData) { applyReachabilityData(it) }
        addSource(offlineMapsLiveData) { applyOfflineMapsData(it) }
    }

    /**
     * For example, three webcams with webcamsEnabled true pass their three ids and then add a
     * trail for each. With the toggle false or data null, an empty id list is passed and nothing
     * is added.
     */
    private fun applyWebcamsData(data: List<WebcamSnippet>?) = edit("applyWebcamsData") { b ->
        val shown = if (webcamsEnabled) data.orEmpty() else emptyList()
        b.retainWebcamTrails(shown.map { it.id })
        WebcamOverlay(shown).createOverlays(application).forEach { (snippet, features) -> b.addWebcamTrail(snippet, features) }
    }

    private fun applyImagesData(data: List<ImageSnippet>?) = edit("applyImagesData") { b ->
        val shown = if (imagesEnabled) data.orEmpty() else emptyList()
        b.retainImageTrails(shown.map { it.id })
        shown.forEach { b.addImageTrail(it, null) }
    }

    private fun applyAvalancheData(data: List<AvalancheReportSnippet>?) = edit("applyAvalancheData") { b ->
        val shown = if (avalancheReportEnabled) data.orEmpty() else emptyList()
        b.retainAvalancheTrails(shown.map { it.id })
        shown.forEach { b.addAvalancheTrail(it, null) }
    }

    private fun applyAudioGuideData(data: List<OoiDetailed>?) = edit("applyAudioGuideData") { b ->
        val shown = if (audioGuideEnabled) data.orEmpty() else emptyList()
        b.retainDetailedPois(shown.map { it.id })
        shown.forEach { b.addDetailedTrail(it, null) }
    }

    private fun applyAlertsData(data: List<OoiDetailed>?) = edit("applyAlertsData") { b ->
        val shown = if (alertsEnabled) data.orEmpty() else emptyList()
        b.retainDetailedLists(shown.map { it.id })
        shown.forEach { b.addDetailedTour(it, null) }
    }

    private fun applyNearbyData(data: List<OoiDetailed>?) = edit("applyNearbyData") { b ->
        val shown = if (nearbyEnabled) data.orEmpty() else emptyList()
        b.retainDetailedTours(shown.map { it.id })
        // createOverlays returns pairs of an item and its features, and each pair is added with
        // those features. The image, avalanche and audio guide paths add with null features.
        NearbyOoiOverlay(shown).createOverlays(application).forEach { (ooi, features) -> b.addDetailedList(ooi, features) }
    }

    private fun applyInteractiveData(data: List<OoiSnippet>?) = edit("applyInteractiveData") { b ->
        val shown = if (interactiveElementsEnabled) data.orEmpty() else emptyList()
        b.retainSnippetEvents(shown.map { it.id })
        shown.forEach { b.addSnippetTrail(it, null) }
    }

    /**
     * Reachability shows at most one item. A non-null value with the toggle on passes a one-id
     * list, and anything else passes an empty list.
     */
    private fun applyReachabilityData(data: OoiDetailed?) = edit("applyReachabilityData") { b ->
        val shown = data?.takeIf { reachabilityEnabled }
        b.retainDetailedRoutes(listOfNotNull(shown?.id))
        ReachabilityOverlay(shown).createOverlays(application).forEach { (ooi, features) -> b.addDetailedPoi(ooi, features) }
    }

    private fun applyOfflineMapsData(data: OfflineMapOverlay?) = edit("applyOfflineMapsData") { b ->
        val overlays = data?.takeIf { offlineMapsEnabled }?.createOverlays().orEmpty()
        b.retainSnippetOffers(overlays.keys.map { it.id })
        overlays.forEach { (snippet, features) -> b.addSnippetEvent(snippet, features) }
    }

    /** Marks the interactive element [snippetId] as the map selection; null clears it. Other marked items (a list's) stay. */
    fun selectInteractiveSnippet(snippetId: String?) = edit("selectInteractiveSnippet") { b ->
        val snippet = interactiveLiveData.value?.firstOrNull { it.id == snippetId }
        // The snippet is looked up by id in the interactive data's current value. An id that is
        // not found behaves like null: the old mark is removed and selectedInteractive becomes
        // null.
        selectedInteractive?.let { b.removeSnippetTarget(it) }
        selectedInteractive = snippet?.id
        snippet?.let { b.addSnippetTarget(it) }
    }

    /**
     * Id of the marked interactive snippet, kept so the next selection can remove its mark.
     */
    private var selectedInteractive: String? = null

    /** Marks [snippet] (a search result) on the map; null removes the mark. */
    fun showSnippetPath(snippet: OoiSnippet?) = edit("showSnippetPath") { b ->
        shownPath?.let { b.removeSnippetPath(it) }
        // Only one search result is marked at a time. The previous mark is removed before the new
        // id is stored.
        shownPath = snippet?.id
        snippet?.let { b.addSnippetPath(it) }
    }

    /**
     * Id of the currently marked search result, or null when none is marked.
     */
    private var shownPath: String? = null

    /** Outlines [regions] on the map, replacing the regions shown before. */
    fun showRegions(regions: List<Region>) = edit("showRegions") { b ->
        b.retainDetailedTargets(regions.map { it.id })
        // An empty list passes no ids, and nothing is added.
        regions.forEach { b.addDetailedTarget(it) }
    }

    /** Binds the content to [mapboxMap] after a map of [mapConfig] was selected, and shows it again. */
    fun applyMapOverlay(mapConfig: MapConfig, mapboxMap: MapboxMap) {
        // The map is assigned before the re-applies that follow. Every source is then pushed again
        // with its current value, offline maps first.
        dataSource.map = mapboxMap
        applyOfflineMapsData(offlineMapsLiveData.value)
        applyWebcamsData(webcamsLiveData.value)
        applyImagesData(imagesLiveData.value)
        applyAvalancheData(avalancheLiveData.value)
        applyAudioGuideData(audioGuideLiveData.value)
        applyAlertsData(alertsLiveData.value)
        applyNearbyData(nearbyLiveData.value)
        applyInteractiveData(interactiveLiveData.value)
        applyReachabilityData(reachabilityLiveData.value)
    }

    /**
     * getInstance returns one shared instance built from the Application.
     */
    companion object : SingletonHolder<MapContentLiveData, Application>(::MapContentLiveData) {
        /**
         * Listeners live in the companion and are shared by every instance. Because the set is
         * copy-on-write, a listener can unregister while being notified.
         */
        private val listeners = CopyOnWriteArraySet<OnSharedPreferenceChangeListener>()

        /** [listener] is told of each change of a content toggle, with the toggle's name as key. */
        @JvmStatic
        fun registerListener(context: Context, listener: OnSharedPreferenceChangeListener) {
            // Adding a listener that is already registered has no effect.
            listeners.add(listener)
        }

        @JvmStatic
        fun unregisterListener(context: Context, listener: OnSharedPreferenceChangeListener) {
            listeners.remove(listener)
        }

        /**
         * Listeners get null for the preferences and the toggle's property name as the key, for
         * example "webcamsEnabled".
         */
        private fun notifyListeners(key: String) = listeners.forEach { it.onSharedPreferenceChanged(null, key) }
    }
}
