package app.models

import app.map.GeoJsonOverlays
import app.map.MapFeature
import app.map2.MapConfig

import com.zendelix.sdk.api.sync.OfflineMapsRepository
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData
import com.zendelix.sdk.objects.project.map.BaseMapStyle
import com.zendelix.sdk.objects.project.map.MapRoyalty

import java.util.Objects

/**
 * A helper class that determines the overlay based on a list of offline map snippets.
 * It can help to determine layers for a given ooi.
 */
class OfflineMapOverlay(
    /**
     * The currently selected base map.
     */
    private val selectedMap: MapConfig,

    /**
     * A list of snippets that belong to maps.
     */
    private val offlineMapSnippets: List<OoiSnippet>,

    /**
     * A collection to return existing maps for ooi.
     */
    private val offlineIdCollection: OfflineMapsRepository.OfflineIdCollection
) {

    /**
     * Computed once by createOverlays and kept; changes to the selected map's base map after that
     * are not reflected.
     */
    private var cachedOverlays: Map<OoiSnippet, List<MapFeature>>? = null

    /**
     * A minimal detail collection of an offline map.
     *
     * @property baseMapName The name of the underlying base map.
     * @property baseMapStyleName The name of the basemap style that is associated with this map.
     * @property bbox The bounding box of the offline map.
     */
    class OfflineMapEntry(
        val baseMapName: String,
        val baseMapStyleName: BaseMapStyle.Name?,
        val bbox: BoundingBox
    )

    companion object {
        //the selected layer is rendered in red
        private const val COLOR_SELECTED = "#DC2017"

        //not-selected layers are rendered in Gray, more trasparent than the selected ones
        private const val COLOR_NOT_SELECTED = "#707070"

        //transparency values
        private const val OPACITY_SELECTED = 0.6f
        private const val OPACITY_NOT_SELECTED = 0.25f
    }

    /**
     * A mapping of offline maps and map features.
     *
     * Note: This operation is potentially expensive, depending on how many items are part of
     * [offlineMapSnippets]. The result will be cached for successive calls to this method.
     */
    fun createOverlays(): Map<OoiSnippet, List<MapFeature>> {
        if (cachedOverlays == null) {
            // May be null; a snippet whose own base map name is also null then counts as matching
            // and gets the selected colour.
            val currentBaseMapName = selectedMap.baseMap?.name

            /*
             * Make a dictionary of tracks related to maps and
             * the matching layers of the map.
             */
            val map = HashMap<OoiSnippet, List<MapFeature>>()
            // Snippets that are not downloaded are skipped entirely, so they never appear as keys
            // in the result.
            offlineMapSnippets.forEach { mapSnippet ->
                if (isDownloaded(mapSnippet)) {
                    val selectedSnippet = (mapSnippet as? OtherSnippet)?.data as? OfflineMapSnippetData
                    val snippetBaseMapName = selectedSnippet?.offlineMap?.mapConfig?.name
                    //render the snippet with a different color depending on the current map
                    val layers = GeoJsonOverlays.offlineMapOverlay(
                        mapSnippet,
                        if (snippetBaseMapName != currentBaseMapName) COLOR_NOT_SELECTED else COLOR_SELECTED,
                        if (snippetBaseMapName != currentBaseMapName) OPACITY_NOT_SELECTED else OPACITY_SELECTED
                    )
                    layers?.let {
                        val overlays = mutableListOf<MapFeature>()
                        it.forEachIndexed { i, overlay ->
                            overlays += overlay.toBuilder()
                                .setFeatureId("${mapSnippet.id}_${currentBaseMapName}_$i")
                                .build()
                        }
                        // Only snippets whose overlay call returns non-null layers get an entry.
                        map[mapSnippet] = overlays
                    }
                }
            }
            cachedOverlays = map
        }
        return cachedOverlays ?: hashMapOf()
    }

    /**
     * @param downloadedOnly If true, only maps that are downloaded are returned.
     *
     * @return A list of [OfflineMapEntry] that hold a subset of information related to
     * offline maps.
     */
    fun getOfflineMaps(downloadedOnly: Boolean = true): List<OfflineMapEntry> {
        val mapSnippets = if (downloadedOnly) getDownloadedSnippets() else getSnippets()

        // When downloadedOnly is true the list is already filtered, so the isDownloaded check
        // below only repeats that filter.
        return mapSnippets.mapNotNull { mapSnippet ->
            if (downloadedOnly && !isDownloaded(mapSnippet)) {
                return@mapNotNull null
            }

            // Entries without a bounding box or a base map name are dropped rather than returned
            // with gaps.
            val bbox = (mapSnippet as? OtherSnippet)?.bbox ?: return@mapNotNull null
            val snippetData = (mapSnippet as? OtherSnippet)?.data as? OfflineMapSnippetData
            val baseMapName = snippetData?.offlineMap?.mapConfig?.name ?: return@mapNotNull null
            val styleName = snippetData.offlineMap?.mapConfig?.style

            OfflineMapEntry(baseMapName, styleName, bbox)
        }
    }

    /**
     * @param templateUrl A template URL.
     * @param boundingBox A bounding box.
     *
     * @return A list of all offline map snippets with a bounding box intersecting [boundingBox]
     * and a local source pattern matching [templateUrl].
     */
    fun findSnippetsForTemplate(
        templateUrl: String,
        boundingBox: BoundingBox
    ): List<OoiSnippet> {
        val template = templateUrl

        return mutableListOf<OoiSnippet>().apply {
            // A snippet is kept only if it is an OtherSnippet of type OFFLINE_MAP with offline map
            // data, at least one of its bounding boxes intersects boundingBox, and at least one of
            // its patterns matches the template.
            offlineMapSnippets.forEach { snippet ->

                // Skip to the next item if the snippet bbox doesn't match 'boundingBox'
                snippet is OtherSnippet || return@forEach
                snippet.data?.type == OtherSnippetData.Type.OFFLINE_MAP || return@forEach
                val snippetData = snippet.data as? OfflineMapSnippetData ?: return@forEach
                snippetData.offlineMap?.boundingBoxes?.firstOrNull { snippetBoundingBox ->
                    snippetBoundingBox.intersects(boundingBox)
                } ?: return@forEach

                //cycle through the snippet's pattern and try to find matches with the template
                if (snippetData.localOfflineMapSourcesRegularExpressions?.any { pattern ->
                        pattern.toRegex(
                            RegexOption.IGNORE_CASE
                        ).matches(
                            template
                        )
                    } == true) {
                    add(snippet)
                }
            }
        }
    }

    /**
     * @return The royalties of the first pattern of the selected map that matches [templateUrl].
     */
    fun getRoyaltiesForUrl(templateUrl: String): List<MapRoyalty> {
        // If several patterns match, the first entry in the map's iteration order wins; no match
        // yields an empty list.
        return selectedMap.royaltyMap.entries.firstOrNull { (pattern, _) ->
            pattern.toRegex(RegexOption.IGNORE_CASE)
                .matches(templateUrl)
        }
            ?.value ?: emptyList()
    }

    /**
     * @return `true` if the map with [id] has been downloaded, `false` otherwise.
     */
    fun isMapDownloaded(id: String): Boolean {
        // Only the first snippet with this id is considered; an unknown id returns false.
        val snippet = offlineMapSnippets.firstOrNull { snippet ->
            snippet.id == id
        }

        return snippet?.let { isDownloaded(it) } ?: false
    }

    /**
     * False when the collection has no map id for the ooi or that map is not downloaded.
     */
    fun isOoiInDownloadedMap(ooiId: String): Boolean =
        offlineIdCollection.getMapId(ooiId)?.let(::isMapDownloaded) == true

    // The local id of the downloaded map that contains the ooi with 'ooiId'
    fun getLocalMapId(ooiId: String): String? {
        val mapId = offlineIdCollection.getMapId(ooiId) ?: return null
        // Null when the map id is unknown to this overlay's snippets or the snippet has no local
        // offline map id.
        return offlineMapSnippets.firstOrNull { s -> s.id == mapId }?.let { snippet ->
            val snippetData = (snippet as? OtherSnippet)?.data as? OfflineMapSnippetData
            snippetData?.localOfflineMapId
        }
    }

    /**
     * Returns the number of offline maps available to this overlay.
     *
     * @param downloadedOnly If `true`, only downloaded maps are counted.
     */
    fun countOfflineMaps(downloadedOnly: Boolean): Int = with(
        if (downloadedOnly) {
            getDownloadedSnippets()
        } else {
            offlineMapSnippets
        }
    ) { size }

    /**
     * @return `true` if the [ooiSnippet] has been downloaded, `false` otherwise.
     */
    fun isDownloaded(ooiSnippet: OoiSnippet): Boolean {
        val snippetData = (ooiSnippet as? OtherSnippet)?.data as? OfflineMapSnippetData
            ?: return false
        // A snippet counts as downloaded exactly when it has a local offline map id.
        return snippetData.localOfflineMapId != null
    }

    /**
     * @return A list of all downloaded map snippets.
     */
    fun getDownloadedSnippets() = getSnippets().filter { snippet ->
        isDownloaded(snippet)
    }

    /**
     * @return A list of all snippets available in this overlay.
     */
    fun getSnippets() = offlineMapSnippets

    /**
     * Equality and the hash use only offlineMapSnippets; two overlays for different selected maps
     * or id collections compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as OfflineMapOverlay

        if (offlineMapSnippets != other.offlineMapSnippets) return false
        return true
    }

    override fun hashCode(): Int {
        return Objects.hash(offlineMapSnippets)
    }
}
