/*
 * Picks the map background color, gray in dark mode when the selected map uses a hybrid style or
 * on Android VANILLA_ICE_CREAM and later, and white otherwise. getMapInteractColor asks the map
 * controller for its map interaction and passes the interaction's map style into that choice
 * through resolveColorFromCallback. The style is read right after the request, so it counts only
 * if the interaction is delivered during that call.
 */
package com.zendelix.showcase.map

import android.content.Context
import android.os.Build

import app.map2.MapConfig

import com.zendelix.gozo.R
import com.zendelix.sdk.ResultListener
import com.zendelix.showcase.framework.MapContainerFragment
import com.zendelix.showcase.framework.isDarkMode

import java.util.concurrent.atomic.AtomicReference

import kotlin.jvm.JvmStatic

object MapColors {

    /* Returns the interact color that matches the map style of the application */
    @JvmStatic
    fun getMapInteractColor(context: Context, mapDelegate: MapContainerFragment.MapController?): Int {
        // A null mapDelegate makes no request, so the color is chosen with no selected map.
        return resolveColorFromCallback(context) { c -> registerListener(mapDelegate, c) }
    }

    @JvmStatic
    fun resolveBackgroundColor(context: Context, selectedMap: MapConfig?): Int {
        // In dark mode on VANILLA_ICE_CREAM or later, gray is used whatever the map is; below it,
        // dark mode needs a hybrid map.
        return if (context.isDarkMode && (
            (selectedMap != null && (selectedMap.usesHybridStyle(context)))
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM
            )
        ) {
            context.getColor(R.color.oa_gray_3f)
        } else {
            context.getColor(R.color.oa_white)
        }
    }

    @JvmStatic
    fun resolveColorFromCallback(context: Context, mapInteractCallback: (ResultListener<MapBoxFragment.MapInteraction>) -> Unit): Int {
        // Holds the style that the listener may store while mapInteractCallback runs.
        val selectedMap = AtomicReference<MapConfig?>()

        mapInteractCallback.invoke { storeMapInteraction(selectedMap, it) }

        // Still null if the listener was not called before this line, which gives white below
        // VANILLA_ICE_CREAM.
        return resolveBackgroundColor(context, selectedMap.get())
    }

    private fun storeMapInteraction(selectedMap: AtomicReference<MapConfig?>, mapInteraction: MapBoxFragment.MapInteraction) {
        selectedMap.set(mapInteraction.mapStyleModel)
    }

    private fun registerListener(mapDelegate: MapContainerFragment.MapController?, c: ResultListener<MapBoxFragment.MapInteraction>) {
        mapDelegate?.requestMapResult(c)
    }
}
