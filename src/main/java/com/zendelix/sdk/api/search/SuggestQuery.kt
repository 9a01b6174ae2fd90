/*
 * Holds the parameters of a suggestion request as named values in the GetQuery base. Builder
 * methods write each value under a ParameterName raw key, and the read-only properties on
 * SuggestQuery parse them back by the same key. A query is created only through Builder.build, and
 * newBuilder passes an existing query back into a Builder so it can be changed and rebuilt. The
 * location bounding box has a layout of its own: four numbers in west-longitude, south-latitude,
 * east-longitude, north-latitude order, written by locationBoundingBox and unpacked by the
 * matching property.
 */
package com.zendelix.sdk.api.search

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.search.Suggestion

/**
 * Query parameters for suggestions.
 */
public class SuggestQuery private constructor(builder: Builder) :
    GetQuery(builder) {

    /**
     * @see [Builder.type]
     * @see [Builder.types]
     */
    public val types: Set<Suggestion.Type>?
        get() = getTypedValuesSet(ParameterName.TYPE.rawValue, Suggestion.Type::from)

    /**
     * @see [Builder.query]
     */
    public val query: String?
        get() = getStringValue(ParameterName.QUERY.rawValue)

    /**
     * @see [Builder.count]
     */
    public val count: Int?
        get() = getIntValue(ParameterName.COUNT.rawValue)

    /**
     * @see [Builder.latitude]
     * @see [Builder.longitude]
     */
    public val latitude: Double?
        get() = getDoubleValue(ParameterName.LATITUDE.rawValue)

    /**
     * @see [Builder.latitude]
     * @see [Builder.longitude]
     */
    public val longitude: Double?
        get() = getDoubleValue(ParameterName.LONGITUDE.rawValue)

    /**
     * @see [Builder.radius]
     */
    public val radius: Int?
        get() = getIntValue(ParameterName.RADIUS.rawValue)

    /**
     * @see [Builder.regionDelta]
     */
    public val regionDelta: Int?
        get() = getIntValue(ParameterName.REGION_DELTA.rawValue)

    /**
     * @see [Builder.locationBoundingBox]
     */
    public val locationBoundingBox: BoundingBox?
        get() {
            val splitted = getTypedValues(ParameterName.LOCATION_BOUNDING_BOX.rawValue) { it?.toDoubleOrNull() }

            // Only exactly four values form a box, and the indices follow the write order. With
            // stored values [11.0, 47.0, 12.0, 48.0], the south-west corner is latitude 47.0,
            // longitude 11.0 and the north-east corner is latitude 48.0, longitude 12.0.
            return if (splitted?.size == 4) {
                BoundingBox.builder()
                    .southWest(ApiLocation(splitted[1], splitted[0]))
                    .northEast(ApiLocation(splitted[3], splitted[2]))
                    .build()
            } else {
                // Any other count gives no box, and so does an absent parameter, because the null
                // list fails the size check.
                null
            }
        }

    /**
     * Starts a Builder from this query's parameters so a caller can change some of them and build
     * a new SuggestQuery.
     */
    public override fun newBuilder(): Builder = Builder(this)

    /**
     * Use this builder to construct [SuggestQuery] instances.
     */
    public class Builder : GetQueryBuilder<Builder, SuggestQuery> {

        // Starts with no parameters; the companion builder() calls this.
        public constructor()

        public constructor(copy: SuggestQuery) : super(copy)

        /**
         * All requested result types in a single query.
         */
        public fun types(vararg types: Suggestion.Type): Builder =
            types(types.toSet())

        /**
         * All requested result types in a single query.
         */
        public fun types(types: Set<Suggestion.Type>): Builder =
            set(ParameterName.TYPE.rawValue, types) { it.mRawValue }

        /**
         * Single requested result type.
         */
        public fun type(type: Suggestion.Type): Builder =
            types(type)

        /**
         * The search query string.
         */
        public fun query(query: String?): Builder =
            set(ParameterName.QUERY.rawValue, query)

        /**
         * Amount of results.
         */
        public fun count(count: Int): Builder =
            set(ParameterName.COUNT.rawValue, count)

        /**
         * @see [longitude]
         */
        public fun latitude(latitude: Double): Builder =
            set(ParameterName.LATITUDE.rawValue, latitude)

        /**
         * @see [latitude]
         */
        public fun longitude(longitude: Double): Builder =
            set(ParameterName.LONGITUDE.rawValue, longitude)

        /**
         * Convenience function that calls [latitude] and [longitude].
         */
        public fun location(latitude: Double, longitude: Double): Builder =
            latitude(latitude).longitude(longitude)

        /**
         * Radius in which to search.
         */
        public fun radius(radius: Int): Builder =
            set(ParameterName.RADIUS.rawValue, radius)

        /**
         * Bounding box of the location.
         */
        public fun locationBoundingBox(boundingBox: BoundingBox?): Builder {
            // A null box, or one whose isValid check fails, removes the parameter instead of
            // writing it, so a box set earlier does not linger.
            return if (boundingBox?.isValid() == true) {
                // Longitude comes before latitude, west/south first and then east/north. The
                // locationBoundingBox property reads the indices in this same order, so both must
                // change together.
                val bbox = listOf(boundingBox.southWest.longitude, boundingBox.southWest.latitude, boundingBox.northEast.longitude, boundingBox.northEast.latitude)
                set(ParameterName.LOCATION_BOUNDING_BOX.rawValue, bbox) { it.toString() }
            } else {
                remove(ParameterName.LOCATION_BOUNDING_BOX.rawValue)
            }
        }

        /**
         * Bounding box of the location.
         */
        public fun locationBoundingBox(southWest: ApiLocation, northEast: ApiLocation): Builder =
            locationBoundingBox(BoundingBox(southWest, northEast))

        /**
         * Bounding box of the location.
         */
        public fun locationBoundingBox(
            latitudeSouth: Double,
            longitudeWest: Double,
            latitudeNorth: Double,
            longitudeEast: Double
        ): Builder = locationBoundingBox(ApiLocation(latitudeSouth, longitudeWest), ApiLocation(latitudeNorth, longitudeEast))

        // Stored as a plain integer; no range is checked here.
        public fun regionDelta(regionDelta: Int): Builder =
            set(ParameterName.REGION_DELTA.rawValue, regionDelta)

        // Gives the generic GetQueryBuilder the concrete Builder to return from its chained calls.
        public override fun self(): Builder = this

        // This is the only way to create a SuggestQuery, since its constructor is private.
        public override fun build(): SuggestQuery = SuggestQuery(this)
    }

    /**
     * Raw values are the keys that are both written and read. Renaming one affects the builder
     * setter and the matching property alike. Latitude and longitude use the short keys lat and
     * lng.
     */
    public enum class ParameterName(public val rawValue: String) {
        TYPE("type"),
        QUERY("query"),
        COUNT("count"),
        LATITUDE("lat"),
        LONGITUDE("lng"),
        RADIUS("radius"),
        REGION_DELTA("regionDelta"),
        LOCATION_BOUNDING_BOX("locationBbox")
    }

    public companion object {

        @JvmStatic
        public fun builder(): Builder = Builder()
    }
}
