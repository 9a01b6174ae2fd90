package com.zendelix.sdk.api.search

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import java.math.BigDecimal
import java.math.RoundingMode

public class RegionsQuery private constructor(builder: Builder) : GetQuery(builder) {

    internal enum class ParameterName(val rawValue: String) {
        COUNT("count"),
        BOUNDING_BOX("bbox")
    }

    /**
     * The max. number of regions returned by the search.
     */
    public val count: Int?
        get() = getIntValue(ParameterName.COUNT.rawValue)

    /**
     * Restricts the search area to a "bounding box", i.e. a rectangular region on the map,
     * defined by a [BoundingBox] instance.
     */
    public val boundingBox: BoundingBox?
        get() {
            val values = getTypedValues(ParameterName.BOUNDING_BOX.rawValue) {
                if (it != null) it.toDoubleOrNull() else null
            }

            // The builder stores exactly four values; any other count means the parameter was not
            // written by boundingBox and yields no box.
            if (values == null || values.size != 4) {
                return null
            }

            // Stored order is west longitude, south latitude, east longitude, north latitude,
            // while ApiLocation takes latitude first, hence the swapped indices.
            return BoundingBox.builder()
                .southWest(ApiLocation(values[1], values[0]))
                .northEast(ApiLocation(values[3], values[2]))
                .build()
        }

    /**
     * Convenience method for creating a new [Builder] based on this query.
     */
    public override fun newBuilder(): Builder {
        // The copy starts with every parameter of this query, so changes to the builder leave this
        // instance untouched.
        return Builder(this)
    }

    /**
     * @suppress
     */
    public class Builder : GetQueryBuilder<Builder, RegionsQuery> {

        public constructor() : super()

        /**
         * @suppress
         */
        internal constructor(copy: RegionsQuery) : super(copy)

        /**
         * @suppress
         */
        override fun self(): Builder = this

        /**
         * The max. number of regions returned by the search.
         */
        public fun count(count: Int): Builder = set(ParameterName.COUNT.rawValue, count)

        /**
         * Restricts the search area to a "bounding box", i.e. a rectangular region on the map,
         * defined by coordinates for south-western and north-eastern locations.
         */
        public fun boundingBox(southWest: ApiLocation, northEast: ApiLocation): Builder {
            return boundingBox(BoundingBox(southWest, northEast))
        }

        /**
         * Restricts the search area to a "bounding box", i.e. a rectangular region on the map,
         * defined by a [BoundingBox] instance.
         */
        public fun boundingBox(boundingBox: BoundingBox?): Builder {
            // Only a valid box is written; a null or invalid one clears any earlier bbox instead
            // of sending a bad parameter.
            if (boundingBox?.isValid == true) {
                // Coordinates are rounded half-up to three decimals before sending, so 8.12345
                // becomes "8.123" and 47.9996 becomes "48.0".
                return set(ParameterName.BOUNDING_BOX.rawValue, listOf(
                    boundingBox.southWest.longitude,
                    boundingBox.southWest.latitude,
                    boundingBox.northEast.longitude,
                    boundingBox.northEast.latitude
                )) { v -> BigDecimal.valueOf(v).setScale(3, RoundingMode.HALF_UP).toDouble().toString() }
            }

            // Passing null is the way to drop the bounding box from a copied query.
            return remove(ParameterName.BOUNDING_BOX.rawValue)
        }

        /**
         * Restricts the geographical search area to a "bounding box", i.e. a rectangular region on the map,
         * defined by a latitude/longitude bounds.
         */
        public fun boundingBox(
            latitudeSouth: Double,
            longitudeWest: Double,
            latitudeNorth: Double,
            longitudeEast: Double
        ): Builder {
            // Argument order is south, west, north, east, mapped onto the two corner locations.
            return boundingBox(southWest = ApiLocation(latitudeSouth, longitudeWest), northEast = ApiLocation(latitudeNorth, longitudeEast))
        }

        /**
         * @suppress
         */
        override fun build(): RegionsQuery = RegionsQuery(this)
    }

    public companion object {

        @JvmStatic
        public fun builder(): Builder = Builder()
    }
}
