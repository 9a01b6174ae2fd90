package com.zendelix.skyline.dummys

import android.content.Context
import app.geodata.Item
import com.zendelix.skyline.debugsettings.DebugSettings
import geo.TileRectangle
import rx.Observable

/** The POIs the skyline shows: those of the debug settings (only with debug options on). */
class POIStorage private constructor() {

    /** Adds the POIs inside [bounds] to [objects] unless present; emits once when done. */
    fun loadPoisInBounds(context: Context, bounds: TileRectangle, objects: MutableCollection<Item>): Observable<Void?> =
        Observable.fromCallable {
            DebugSettings.getInstance().getDebugPOI(context).orEmpty()
                .filter { bounds.contains(it.latitude, it.longitude) && it !in objects }
                .forEach { objects.add(it) }
            null
        }

    companion object {
        private val shared by lazy { POIStorage() }

        @JvmStatic
        fun getInstance(): POIStorage = shared
    }
}
