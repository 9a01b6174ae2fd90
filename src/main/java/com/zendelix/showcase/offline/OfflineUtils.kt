package com.zendelix.showcase.offline

import android.app.Application
import android.content.Context
import android.os.Bundle
import com.fasterxml.jackson.databind.node.ObjectNode
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.ooi.RelatedOoi
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.utils.parcelable.stubs.BoundingBoxWrapper
import com.zendelix.sdk.utils.parcelable.stubs.RelatedOoiWrapper
import app.live.OfflineMapsLiveData
import app.map2.LocationFix
import app.map2.MapConfig

/** Helpers for the offline map regions stored by the map engine and their metadata. */
object OfflineUtils {

    class NoOpDeleteCallback : OfflineRegion.OfflineRegionDeleteCallback {
        override fun onDelete() {}
        override fun onError(error: String) {}
    }

    /** The arguments of a new offline map record (see OfflineMapsRepository.newItem). */
    @JvmStatic
    fun buildRegionMetadata(
        mapConfig: MapConfig, title: String?, bounds: BoundingBox?, maxZoomLimit: Int?, related: RelatedOoi?, isFullsizeDownload: Boolean,
    ): Bundle = Bundle().apply {
        putString("title", title)
        putSerializable("map_type", mapConfig.baseMap?.mapType)
        putString("map_name", mapConfig.baseMap?.name)
        putSerializable("style_name", mapConfig.styleName)
        putInt("min_zoom", mapConfig.minZoom)
        putInt("max_zoom", if (maxZoomLimit != null && maxZoomLimit > 0) maxZoomLimit else mapConfig.maxZoom)
        putStringArray("overlay_names", mapConfig.overlayNames.toTypedArray())
        bounds?.let { putParcelableArrayList("bounding_boxes", arrayListOf(BoundingBoxWrapper(it))) }
        related?.let { putParcelable("related_object", RelatedOoiWrapper(it)) }
        putBoolean("is_fullsize_download", isFullsizeDownload)
    }

    /** The JSON metadata saved with a region, or null when it cannot be read. */
    @JvmStatic
    fun readRegionMetadata(region: OfflineRegion): ObjectNode? =
        runCatching { ObjectMappers.getSharedMapper().readTree(region.metadata) as? ObjectNode }.getOrNull()

    @JvmStatic
    fun isRegionComplete(status: OfflineRegionStatus): Boolean = status.isComplete

    /**
     * Deletes the stored regions whose region id, or whose offline map id in the metadata, is
     * one of [ids].
     */
    @JvmStatic
    fun deleteRegionsById(context: Context, ids: Collection<String?>) {
        if (ids.isEmpty()) return
        OfflineManager.getInstance(context).listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
            override fun onList(offlineRegions: Array<OfflineRegion>?) {
                offlineRegions?.filter { region ->
                    region.id.toString() in ids || readRegionMetadata(region)?.path("offline_map")?.path("id")?.asText() in ids
                }?.forEach {
                    // Once a region is gone, the offline maps are read again, so its map and item show as not downloaded.
                    it.delete(object : OfflineRegion.OfflineRegionDeleteCallback {
                        override fun onDelete() { OfflineMapsLiveData.findInstance(context)?.reload() }
                        override fun onError(error: String) {}
                    })
                }
            }

            override fun onError(error: String) {}
        })
    }

    /** Removes the offline copies saved for the given offline maps (use cases). */
    @JvmStatic
    fun removeUseCases(context: Context, useCaseIds: Collection<String?>) = deleteRegionsById(context, useCaseIds)

    /** The [content] without the removed [selected] items. */
    @JvmStatic
    fun mergeOfflineSnippets(content: List<OoiSnippet>?, selected: List<OoiSnippet>?): List<OoiSnippet> {
        val removed = selected.orEmpty().map { it.id }.toSet()
        return content.orEmpty().filter { it.id !in removed }
    }

    /**
     * After the user's Pro level changed, migrates and refreshes the stored regions with the region
     * helpers, then hands [fix] on.
     */
    @JvmStatic
    fun migrateIfNeeded(application: Application, fix: LocationFix, cachedProLevel: Int, currentProLevel: Int, callback: ResultListener<LocationFix>) {
        FilterPanelFragment.migrateIfNeeded(application, fix, cachedProLevel, currentProLevel) { callback.onResult(fix) }
    }
}
