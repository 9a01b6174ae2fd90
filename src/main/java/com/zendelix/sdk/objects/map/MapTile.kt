/*
 * Converts between map tile indices and geographic coordinates using Mercator projection math.
 * `from(location, zoom)` goes from coordinates to a tile: it projects the coordinate into a unit
 * square and scales it by 2^zoom. `boundingBox` and `centerCoordinate` go the other way: they turn
 * pixel positions into meters around the projection center, then into latitude and longitude. Tile
 * URLs are parsed with a regex whose groups hold zoom, x and y in that order. `child` and `parent`
 * shift the indices by one bit to move one zoom level.
 */
package com.zendelix.sdk.objects.map

import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import java.util.regex.Pattern
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan

/**
 * Represents a map tile.
 *
 * @property x The horizontal tile position.
 * @property y The vertical tile position.
 * @property zoom The tile's zoom level.
 */
public class MapTile(
    public val x: Int,
    public val y: Int,
    public val zoom: Int
) {

    /**
     * The tile's bounding box.
     */
    public val boundingBox: BoundingBox
        get() {
            // Pixel y grows downward, so the south-west corner pairs the left edge `x*256` with
            // the bottom edge `(y+1)*256`. For tile (0,0) at zoom 0 this gives meters (-HALF,
            // +HALF), which becomes roughly latitude -85.05 and longitude -180.
            val southWest = convertPixelsToMeters(
                x = (x * COMPAT_TILE_SIDE_LENGTH),
                y = ((y + 1) * COMPAT_TILE_SIDE_LENGTH),
                zoom = zoom, tileSideLength = COMPAT_TILE_SIDE_LENGTH.toInt()
            )
            val northEast = convertPixelsToMeters(
                x = ((x + 1) * COMPAT_TILE_SIDE_LENGTH),
                y = (y * COMPAT_TILE_SIDE_LENGTH),
                zoom = zoom,
                tileSideLength = COMPAT_TILE_SIDE_LENGTH.toInt()
            )

            val min =
                convertPointInMetersToLatitudeLongitude(x = southWest[0], y = southWest[1])
            val max =
                convertPointInMetersToLatitudeLongitude(x = northEast[0], y = northEast[1])

            return BoundingBox.builder().southWest(min).northEast(max).build()
        }

    /**
     * The center coordinate of the tile.
     */
    @JvmOverloads
    public fun centerCoordinate(tileSideLength: Int = COMPAT_TILE_SIDE_LENGTH.toInt()): ApiLocation {
        // Adding 0.5 moves from the tile's top-left pixel to its middle, so tile (0,0) at zoom 0
        // maps to pixel (128,128) and then to latitude 0, longitude 0.
        val pixelX = (x.toDouble() + 0.5) * tileSideLength
        val pixelY = (y.toDouble() + 0.5) * tileSideLength
        val coords = convertPixelsToMeters(pixelX, pixelY, zoom, tileSideLength)
        return convertPointInMetersToLatitudeLongitude(coords[0], coords[1])
    }

    /**
     * The top-left child of this tile on the next zoom level.
     */
    public val child: MapTile
        get() = MapTile(x shl 1, y shl 1, zoom + 1)

    /**
     * The parent tile of this tile.
     */
    public val parent: MapTile
        get() = MapTile(x shr 1, y shr 1, zoom - 1)

    override fun toString(): String {
        return "MapTile{" +
            "x=" + x +
            ", y=" + y +
            ", zoom=" + zoom +
            '}'
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as MapTile

        if (x != other.x) return false
        if (y != other.y) return false
        if (zoom.toFloat().compareTo(other.zoom.toFloat()) != 0) return false

        return true
    }

    override fun hashCode(): Int {
        var result = x
        result = 31 * result + y
        // zoom is hashed as a float, matching the float comparison in equals
        result = 31 * result + (if (zoom.toFloat() == 0.0f) 0 else zoom.toFloat().toBits())
        return result
    }

    public companion object {

        /**
         * RegEx to validate your URL according to this class' semantic.
         *
         * Usage:
         * ```kotlin
         * val isTileUrl = tileUrlString.matches(MapTile.URL_PATTERN.toRegex())
         * ```
         */
        public const val URL_PATTERN: String = "/(\\d+)/(\\d+)/(\\d+)/t(?:@2x)?\\.(png|pbf)"

        private val TILE_URL_PATTERN = Pattern.compile(URL_PATTERN)

        /**
         * The returned `ApiLocation` holds unitless fractions, not degrees. Longitude maps to 0..1
         * with 0.5 at the prime meridian. Latitude maps to a Mercator y that is 0.5 at the equator
         * and falls toward 0 going north. Longitudes above 180 are wrapped once by 360.
         */
        private fun normalizeCoordinate(location: ApiLocation): ApiLocation {
            var lat = location.latitude
            var lon = location.longitude

            if (lon > 180) {
                lon -= 360
            }

            lon = 0.5 + lon / 360
            lat = 0.5 - ((ln(tan((PI / 4) + 0.5 * lat * PI / 180))) / PI) / 2

            return ApiLocation(lat, lon)
        }

        /**
         * Divides the full circumference by the world's width in pixels, `tileSideLength *
         * 2^zoom`. For example, zoom 0 with 256-pixel tiles gives about 156543 meters per pixel.
         */
        private fun metersPerPixel(zoom: Int, tileSideLength: Int): Double =
            2 * HALF_EARTH_CIRCUMFERENCE / tileSideLength / 2.0.pow(zoom)

        /**
         * Subtracting HALF moves the origin from the world's top-left pixel to the projection
         * center, so pixel 0 becomes -HALF meters.
         */
        private fun convertPixelsToMeters(
            x: Double, y: Double, zoom: Int, tileSideLength: Int
        ): DoubleArray {
            val metersPerPixel = metersPerPixel(zoom, tileSideLength)
            return doubleArrayOf(
                x * metersPerPixel - HALF_EARTH_CIRCUMFERENCE,
                y * metersPerPixel - HALF_EARTH_CIRCUMFERENCE
            )
        }

        private fun convertPointInMetersToLatitudeLongitude(x: Double, y: Double): ApiLocation {
            // Longitude is linear in x, so `x = HALF` gives 180.
            val lon = x / HALF_EARTH_CIRCUMFERENCE * 180
            // y grows downwards, so the latitude is negated
            val lat = (atan(exp(y / HALF_EARTH_CIRCUMFERENCE * 180 * PI / 180)) * 2 - PI / 2) * (-180 / PI)

            return ApiLocation(lat, lon)
        }

        /**
         * Creates the [MapTile] for the given coordinate and zoom level.
         */
        @JvmStatic
        public fun from(location: ApiLocation, zoom: Int): MapTile {
            // `n` is the number of tiles per side. Latitude 0, longitude 0 normalizes to (0.5,
            // 0.5), and at zoom 1 that gives tile (1,1). `toInt` truncates the scaled fractions
            // toward zero.
            val n = (1 shl zoom).toDouble()
            normalizeCoordinate(location).let {
                return MapTile((it.longitude * n).toInt(), (it.latitude * n).toInt(), zoom)
            }
        }

        /**
         * Parses the URL and creates the corresponding [MapTile].
         */
        @JvmStatic
        public fun from(tileUrl: String?): MapTile? {
            if (tileUrl == null) return null

            return try {
                TILE_URL_PATTERN.matcher(tileUrl).takeIf { match ->
                    match.find() && match.groupCount() >= 4
                }?.let { match ->
                    MapTile(
                        x = Integer.parseInt(match.group(2) ?: throw NumberFormatException("Invalid formatted tileUrl group(2)")),
                        y = Integer.parseInt(match.group(3) ?: throw NumberFormatException("Invalid formatted tileUrl group(3)")),
                        zoom = Integer.parseInt(match.group(1) ?: throw NumberFormatException("Invalid formatted tileUrl group(1)"))
                    )
                }
            } catch (e: NumberFormatException) {
                e.printStackTrace()
                null
            }
        }

        /**
         * `boundingBox` always uses this side length, while `centerCoordinate` uses it only as its
         * default.
         */
        private const val COMPAT_TILE_SIDE_LENGTH = 256.0
        private const val HALF_EARTH_CIRCUMFERENCE = 20037508.342789244
    }
}
