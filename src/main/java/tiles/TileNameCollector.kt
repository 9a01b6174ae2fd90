package tiles

import android.content.Context
import android.location.Location
import android.util.Log
import android.util.LruCache
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ApiLocation
import geo.TileRectangle
import rx.Observable
import rx.schedulers.Schedulers
import util.CancelToken
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import kotlin.math.floor

/**
 * Elevation tiles for the skyline and the map's spot heights. The world is cut into tiles of
 * [TILE_DEGREES]; each tile is a grid of [GRID]×[GRID] heights loaded once from the routing
 * elevation service and kept on disk, so heights are known offline after a sync.
 */
class TileNameCollector private constructor() {

    private var context: Context? = null
    private val memory = LruCache<String, DoubleArray>(64)
    private var debug = false

    private val directory: File? get() = context?.let { File(it.filesDir, "elevation_tiles").apply { mkdirs() } }

    fun init(context: Context) {
        this.context = context.applicationContext
    }

    fun setDebugEnabled(enabled: Boolean) {
        debug = enabled
    }

    /** Deletes all stored tiles. */
    fun clear() {
        memory.evictAll()
        directory?.listFiles()?.forEach { it.delete() }
    }

    /**
     * The height in metres at [location], interpolated between the grid points of its tile. A tile
     * not stored yet is loaded now when [allowDownload] is set; otherwise, or on failure, 0.
     */
    fun getElevation(location: Location, allowDownload: Boolean): Double {
        val row = location.latitude / TILE_DEGREES
        val column = location.longitude / TILE_DEGREES
        val heights = heights(name(floor(row).toInt(), floor(column).toInt()), allowDownload) ?: return 0.0
        val y = (row - floor(row)) * (GRID - 1)
        val x = (column - floor(column)) * (GRID - 1)
        val y0 = y.toInt().coerceAtMost(GRID - 2)
        val x0 = x.toInt().coerceAtMost(GRID - 2)
        val fy = y - y0
        val fx = x - x0
        fun at(r: Int, c: Int) = heights[r * GRID + c]
        return (at(y0, x0) * (1 - fx) + at(y0, x0 + 1) * fx) * (1 - fy) + (at(y0 + 1, x0) * (1 - fx) + at(y0 + 1, x0 + 1) * fx) * fy
    }

    /**
     * Stores the named tiles, skipping stored ones unless [force] is set; emits one result per tile
     * (true when it is stored) and stops at cancellation.
     */
    fun syncTiles(tileNames: Collection<String>, force: Boolean, token: CancelToken): Observable<Boolean> =
        Observable.from(tileNames.toList())
            .takeWhile { !token.isCancelled }
            .map { name -> (!force && file(name)?.exists() == true) || download(name) != null }
            .subscribeOn(Schedulers.io())

    private fun file(name: String): File? = directory?.let { File(it, name) }

    private fun heights(name: String, allowDownload: Boolean): DoubleArray? {
        memory.get(name)?.let { return it }
        val stored = file(name)?.takeIf { it.exists() }?.let { f ->
            runCatching { DataInputStream(f.inputStream().buffered()).use { input -> DoubleArray(GRID * GRID) { input.readDouble() } } }.getOrNull()
        }
        return (stored ?: if (allowDownload) download(name) else null)?.also { memory.put(name, it) }
    }

    private fun download(name: String): DoubleArray? {
        val context = context ?: return null
        val (row, column) = name.removePrefix(PREFIX).split('_').map { it.toInt() }
        val points = (0 until GRID * GRID).map { i ->
            ApiLocation.builder()
                .latitude((row + (i / GRID).toDouble() / (GRID - 1)) * TILE_DEGREES)
                .longitude((column + (i % GRID).toDouble() / (GRID - 1)) * TILE_DEGREES)
                .build()
        }
        val result = OAX(context).routing().loadElevation(points).sync()
        if (result == null || result.size != points.size) {
            if (debug) Log.d(TAG, "elevation tile $name not loaded")
            return null
        }
        val heights = DoubleArray(points.size) { result[it].altitude }
        file(name)?.let { f -> runCatching { DataOutputStream(f.outputStream().buffered()).use { out -> heights.forEach(out::writeDouble) } }.onFailure { f.delete() } }
        if (debug) Log.d(TAG, "elevation tile $name stored")
        return heights
    }

    companion object {
        private const val TAG = "TileNameCollector"
        private const val PREFIX = "elevation_"
        private const val TILE_DEGREES = 0.05
        private const val GRID = 17

        private val instance = TileNameCollector()

        @JvmStatic
        fun getInstance(): TileNameCollector = instance

        private fun name(row: Int, column: Int) = "$PREFIX${row}_$column"

        /** The names of all tiles touching [rectangle]. */
        @JvmStatic
        fun getTileNamesForRectangle(rectangle: TileRectangle): List<String> {
            val rows = floor(rectangle.southLatitude / TILE_DEGREES).toInt()..floor(rectangle.northLatitude / TILE_DEGREES).toInt()
            val columns = floor(rectangle.westLongitude / TILE_DEGREES).toInt()..floor(rectangle.eastLongitude / TILE_DEGREES).toInt()
            return rows.flatMap { row -> columns.map { column -> name(row, column) } }
        }
    }
}
