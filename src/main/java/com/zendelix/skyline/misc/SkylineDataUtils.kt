/*
 * Empties the shared tile name collector and context holder singletons; newInstance only returns a
 * new instance, which holds no state.
 */
package com.zendelix.skyline.misc

import app.labels.ContextHolder
import tiles.TileNameCollector

class SkylineDataUtils {

    companion object {
        @JvmStatic
        fun newInstance(): SkylineDataUtils {
            return SkylineDataUtils()
        }
    }

    fun deleteAllSkylineData() {
        TileNameCollector.getInstance().clear()
        ContextHolder.getInstance().clear()
    }
}
