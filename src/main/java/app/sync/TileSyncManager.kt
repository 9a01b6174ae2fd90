/*
 * Gathers tile names for a map rectangle from two tile providers, then synchronizes all of them in
 * one blocking run. Progress and the outcome go to an optional SyncListener. Callers add
 * rectangles with collectTileNames, whose names accumulate in two sets, then call runSync. They
 * record a finished run with markSynced, since shouldSync throttles runs by the time stored there.
 */
package app.sync

import android.content.Context
import app.labels.ContextHolder
import geo.TileRectangle
import util.CancelToken
import tiles.TileNameCollector

class TileSyncManager(context: Context) {
    var listener: SyncListener? = null

    /**
     * Runs before the property initializers declared below it, so both singletons get the context
     * first.
     */
    init {
        TileNameCollector.getInstance().init(context)
        ContextHolder.getInstance().init(context)
    }
    private val preferences = context.getSharedPreferences("sync_preferences", Context.MODE_PRIVATE)

    private val tileNames: HashSet<String> = HashSet()
    private var secondaryTileNames: HashSet<String> = HashSet()

    var maxTiles = 32000

    private val context: Context = context.applicationContext

    fun collectTileNames(northLatitude: Double, eastLongitude: Double, southLatitude: Double, westLongitude: Double) {
        // The rectangle is expanded by maxTiles * 1.1, which is 35200.0 with the default limit,
        // before names are looked up.
        val r = TileRectangle(southLatitude, westLongitude, northLatitude, eastLongitude).expand(maxTiles * 1.1)
        val tiles = TileNameCollector.getTileNamesForRectangle(r)
        tileNames.addAll(tiles)
        val secondaryTiles = ContextHolder.getTileNamesForRectangle(r)
        secondaryTileNames.addAll(secondaryTiles)
    }

    /**
     * A name held in both sets counts twice.
     */
    val tileCount
        get() = tileNames.size + secondaryTileNames.size

    fun shouldSync(): Boolean {
        if (preferences.getBoolean("sync_forbidden", false)) {
            return false
        }

        val prevRun = preferences.getLong("sync_time", 0L)
        // With no stored time, prevRun is 0 and the check passes; otherwise more than 10 seconds
        // must have passed since markSynced.
        return System.currentTimeMillis() - prevRun > 10 * 1000
    }

    fun runSync(): Boolean {
        var goodTiles = 0
        var badTiles = 0
        // The cancel token asks the listener on each check, so with no listener the sync is never
        // cancelled.
        TileNameCollector.getInstance().syncTiles(tileNames, false, object: CancelToken() {
            override fun isCancelled(): Boolean {
                return listener?.isCancelled() ?: false
            }
        }).doOnNext {
            // Any emission other than true counts as a failed tile, and progress reports the
            // running total across both streams.
            if (it == true) ++goodTiles
            else ++badTiles
            listener?.onProgress(goodTiles + badTiles)
        }.mergeWith(ContextHolder.getInstance().syncTiles(secondaryTileNames, false, object: CancelToken() {
            override fun isCancelled(): Boolean {
                return listener?.isCancelled() ?: false
            }
        }).doOnNext {
            if (it == true) ++goodTiles
            else ++badTiles
            listener?.onProgress(goodTiles + badTiles)
        }).toBlocking().subscribe()
        // indicates failure

        if (badTiles <= 0) {
            // Reached only when no tile failed; toBlocking().subscribe() has already waited for
            // both merged streams to end.
            listener?.onSyncComplete()
            return true
        }

        // With 5 good and 2 bad tiles, progress ends at 7 and this path returns false.
        listener?.onSyncIncomplete()
        return false
    }

    fun markSynced() {
        // runSync does not store this time itself, so callers record it here after a run.
        preferences.edit().putLong("sync_time", System.currentTimeMillis()).apply()
    }
}
