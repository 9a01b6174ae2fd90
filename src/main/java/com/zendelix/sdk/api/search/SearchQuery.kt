package com.zendelix.sdk.api.search

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.api.filter.FilterQuery
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.search.SearchType
import com.zendelix.sdk.paging.IdBlockQuery

/**
 * Query parameters for a search.
 */
public class SearchQuery private constructor(builder: Builder) :
    GetQuery(builder),
    IdBlockQuery<SearchQuery> {

    /**
     * @see [SearchQuery.Builder.type]
     * @see [SearchQuery.Builder.types]
     */
    public val types: Set<SearchType>?
        get() = getTypedValuesSet(ParameterName.TYPE.rawValue, SearchType::from)

    /**
     * @see [SearchQuery.Builder.query]
     */
    public val query: String?
        get() = getStringValue(ParameterName.QUERY.rawValue)

    /**
     * @see [SearchQuery.Builder.count]
     */
    public override val count: Int?
        get() = getIntValue(ParameterName.COUNT.rawValue)

    /**
     * @see [SearchQuery.Builder.startIndex]
     */
    public val startIndex: Int?
        get() = getIntValue(ParameterName.START_INDEX.rawValue)

    /**
     * @see [SearchQuery.Builder.region]
     * @see [SearchQuery.Builder.regions]
     */
    public val regions: Set<String>?
        get() = getStringValuesSet(FilterQuery.ParameterName.REGIONS.rawValue)

    /**
     * @see [SearchQuery.Builder.boundingBox]
     */
    public val boundingBox: BoundingBox?
        get() {
            // The stored value is four numbers in the order west longitude, south latitude, east
            // longitude, north latitude; any entry that does not parse as a double becomes null.
            val splitted = getTypedValues(ParameterName.BOUNDING_BOX.rawValue) { it?.toDoubleOrNull() }

            // Anything other than exactly four values yields no box rather than a partial one, so
            // a missing or malformed parameter reads back as null.
            return if (splitted?.size == 4) {
                // Longitude comes first in storage, so index 1 is the latitude and index 0 the
                // longitude of the south-west corner; for example "8.1,47.2,9.3,48.0" gives
                // south-west (47.2, 8.1) and north-east (48.0, 9.3).
                BoundingBox.builder()
                    .southWest(ApiLocation(splitted[1], splitted[0]))
                    .northEast(ApiLocation(splitted[3], splitted[2]))
                    .build()
            } else {
                null
            }
        }

    /**
     * @see [SearchQuery.Builder.suggestType]
     */
    public val suggestType: SuggestType?
        get() = getStringValue(ParameterName.SUGGEST_TYPE.rawValue).let { SuggestType.from(it) }

    /**
     * @see [SearchQuery.Builder.onlyTop]
     */
    public val onlyTop: Boolean?
        get() = getBoolean(ParameterName.ONLY_TOP.rawValue)

    /**
     * @see [SearchQuery.Builder.fullyTranslatedLanguages]
     */
    public val fullyTranslatedLanguages: Set<String>?
        get() = getStringValuesSet(ParameterName.FULLY_TRANSLATED_LANGUAGES.rawValue)

    /**
     * Keeps every other parameter of this query and only replaces the paging window, so successive
     * blocks repeat the same search.
     */
    public override fun newBlockQuery(count: Int, startIndex: Int): SearchQuery {
        return newBuilder()
            .count(count)
            .startIndex(startIndex)
            .build()
    }

    /**
     * The builder starts from this query's parameters, so changes made to it produce a new query.
     */
    public override fun newBuilder(): Builder = Builder(this)

    /**
     * Use this builder to construct [SearchQuery] instances.
     */
    public class Builder : GetQueryBuilder<Builder, SearchQuery> {

        public constructor()

        public constructor(other: SearchQuery) : super(other)

        /**
         * All requested result types in a single query.
         */
        public fun types(vararg types: SearchType): Builder =
            types(types.toSet())

        /**
         * All requested result types in a single query.
         */
        public fun types(types: Set<SearchType>): Builder =
            set(ParameterName.TYPE.rawValue, types) { it.rawValue }

        /**
         * Single requested result type.
         */
        public fun type(type: SearchType): Builder =
            types(type)

        /**
         * The search query string.
         */
        public fun query(query: String?): Builder =
            set(ParameterName.QUERY.rawValue, query)

        /**
         * Amount of results, for paging.
         */
        public fun count(count: Int): Builder =
            set(ParameterName.COUNT.rawValue, count)

        /**
         * Start index of results, for paging.
         */
        public fun startIndex(startIndex: Int): Builder =
            set(ParameterName.START_INDEX.rawValue, startIndex)

        /**
         * Region IDs to search in.
         */
        public fun regions(vararg regionIds: String): Builder =
            regions(regionIds.toSet())

        /**
         * Region IDs to search in.
         */
        public fun regions(regionIds: Set<String>): Builder =
            set(ParameterName.REGIONS.rawValue, regionIds)

        /**
         * Region ID to search in.
         */
        public fun region(regionId: String): Builder =
            regions(regionId)

        /**
         * Bounding box to search in.
         */
        public fun boundingBox(boundingBox: BoundingBox?): Builder {
            // A null or invalid box removes any earlier bounding box rather than leaving the old
            // one in place.
            return if (boundingBox?.isValid() == true) {
                // Written longitude before latitude, the order the boundingBox getter reads back.
                val bbox = listOf(boundingBox.southWest.longitude, boundingBox.southWest.latitude, boundingBox.northEast.longitude, boundingBox.northEast.latitude)
                set(ParameterName.BOUNDING_BOX.rawValue, bbox) { it.toString() }
            } else {
                // Returns the builder from remove so calls can still be chained.
                remove(ParameterName.BOUNDING_BOX.rawValue)
            }
        }

        /**
         * Bounding box to search in.
         */
        public fun boundingBox(southWest: ApiLocation, northEast: ApiLocation): Builder =
            boundingBox(BoundingBox(southWest, northEast))

        /**
         * Bounding box to search in.
         */
        public fun boundingBox(
            latitudeSouth: Double,
            longitudeWest: Double,
            latitudeNorth: Double,
            longitudeEast: Double
        ): Builder = boundingBox(ApiLocation(latitudeSouth, longitudeWest), ApiLocation(latitudeNorth, longitudeEast))

        /**
         * Sets the [SuggestType] parameter.
         *
         * @see [SuggestType]
         */
        public fun suggestType(suggestType: SuggestType?): Builder =
            set(ParameterName.SUGGEST_TYPE.rawValue, suggestType?.rawValue)

        /**
         * Limit search results to top level.
         */
        public fun onlyTop(onlyTop: Boolean): Builder =
            set(ParameterName.ONLY_TOP.rawValue, onlyTop)

        /**
         * Just return items which are fully translated into the listed languages.
         */
        public fun fullyTranslatedLanguages(vararg languageCodes: String): Builder =
            fullyTranslatedLanguages(languageCodes.toSet())

        /**
         * Just return items which are fully translated into the listed languages.
         */
        public fun fullyTranslatedLanguages(languageCodes: Set<String>): Builder =
            set(ParameterName.FULLY_TRANSLATED_LANGUAGES.rawValue, languageCodes)

        /**
         * Just return items which are fully translated into the listed languages.
         */
        public fun fullyTranslatedLanguage(languageCode: String): Builder =
            fullyTranslatedLanguages(languageCode)

        /**
         * Removes all parameters that are not a known [ParameterName], keeping the previous [removedParameters].
         */
        public fun dropUnknown(): Builder {
            // Snapshot taken before removeExcept, because that call would otherwise change the
            // record of removed parameters.
            val droppedParameters = removedParameters.toMutableSet()

            // Only keys listed in ParameterName survive, so a parameter set under any other key is
            // dropped here.
            removeExcept(ParameterName.values().map { it.rawValue }.toSet())

            // Restores the earlier record so that parameters dropped here are not reported as
            // removed.
            removedParameters = droppedParameters
            return this
        }

        public override fun self(): Builder = this

        public override fun build(): SearchQuery = SearchQuery(this)
    }

    public enum class ParameterName(public val rawValue: String) {
        TYPE("type"),
        QUERY("query"),
        COUNT("count"),
        START_INDEX("startIndex"),
        REGIONS("regions"),
        BOUNDING_BOX("bbox"),
        SUGGEST_TYPE("suggestType"),
        ONLY_TOP("onlyTop"),
        /**
         * The key on the wire is "fullyTranslatedLangus" and must match the server parameter
         * exactly.
         */
        FULLY_TRANSLATED_LANGUAGES("fullyTranslatedLangus")
    }

    public enum class SuggestType(public val rawValue: String) {
        CATEGORY("category"),
        CONTENT_TYPE("contentType");

        public companion object {

            @JvmStatic
            public fun from(rawValue: String?): SuggestType? =
                values().firstOrNull { it.rawValue == rawValue }
        }
    }

    public companion object {

        /**
         * Creates an empty [Builder].
         */
        @JvmStatic
        public fun builder(): Builder = Builder()
    }
}
