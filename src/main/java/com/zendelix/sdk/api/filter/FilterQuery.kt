/*
 * Models a read-only GET query that filters content of one kind, keeping every value as a named
 * raw parameter and decoding it through typed getters. A query is built by a builder subclass that
 * writes those parameters, and builderFor picks the builder that matches a FilterType.
 * newBlockQuery supports paging by taking newBuilder and setting a different count and start
 * index. The builder also encodes activity scale entries and filter suggestions into the shared
 * parameter strings, and getActivityScaleValues decodes those entries again.
 */
package com.zendelix.sdk.api.filter

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.filter.FilterSuggestion
import com.zendelix.sdk.objects.filter.Parameter
import com.zendelix.sdk.paging.IdBlockQuery
import java.util.Locale

public abstract class FilterQuery : GetQuery, IdBlockQuery<FilterQuery> {

    constructor(builder: FilterQueryBuilder<*, *>) : super(builder)

    public abstract override fun newBuilder(): FilterQueryBuilder<*, *>

    public abstract fun apply(filterQueryAction: FilterQueryAction)

    public val type: FilterType?
        get() = FilterType.from(getStringValue(ParameterName.TYPE.rawValue))

    public val query: String?
        get() = getStringValue(ParameterName.QUERY.rawValue)

    /**
     * Overrides the paging count so that IdBlockQuery reads the same parameter that the builder's
     * count method writes.
     */
    override val count: Int?
        get() = getIntValue(ParameterName.COUNT.rawValue)

    public val startIndex: Int?
        get() = getIntValue(ParameterName.START_INDEX.rawValue)

    public val boundingBox: BoundingBox?
        get() {
            // Values are stored in the order west longitude, south latitude, east longitude, north
            // latitude, so [11.0, 47.0, 12.0, 48.0] gives southWest (47.0, 11.0) and northEast
            // (48.0, 12.0).
            val rawValue = getTypedValues(ParameterName.BOUNDING_BOX.rawValue) { it?.toDoubleOrNull() }
            // A stored list with any other number of entries yields no bounding box.
            if (rawValue?.size == 4) {
                return BoundingBox.builder()
                    .southWest(ApiLocation(rawValue[1]!!, rawValue[0]!!))
                    .northEast(ApiLocation(rawValue[3]!!, rawValue[2]!!))
                    .build()
            }
            return null
        }

    public val regions: Set<String>?
        get() = getStringValuesSet(ParameterName.REGIONS.rawValue)

    public val categories: Set<String>?
        get() = getStringValuesSet(ParameterName.CATEGORIES.rawValue)

    public val quantityFormat: QuantityFormat?
        get() = QuantityFormat.from(getStringValue(ParameterName.QUANTITY_FORMAT.rawValue))

    public val fullyTranslatedLanguages: Set<String>?
        get() = getStringValuesSet(ParameterName.FULLY_TRANSLATED_LANGUAGES.rawValue)

    /**
     * Decodes entries of the form "(group:start,end)" into a map from group id to tag pair, and
     * returns null when the key is absent. Malformed entries are skipped, and for a repeated group
     * id toMap keeps the last one.
     */
    public fun getActivityScaleValues(key: String): Map<String, Pair<String, String>>? {
        return getStringValues(key)?.mapNotNull { s ->
            if (!s.startsWith("(") || !s.endsWith(")")) return@mapNotNull null
            // Strips the parentheses and splits on colons, so "(g1:t1,t2)" becomes ["g1",
            // "t1,t2"]; any other number of non-empty parts drops the entry.
            val comps = s.substring(startIndex = 1, endIndex = s.length - 1).split(":").filter { it.isNotEmpty() }
            if (comps.size != 2) return@mapNotNull null
            val id = comps[0]
            val tourValues = comps[1].split(",").filter { it.isNotEmpty() }
            if (tourValues.size != 2) return@mapNotNull null
            return@mapNotNull id to (tourValues[0] to tourValues[1])
        }?.toMap()
    }

    /**
     * Derives the next page from this query's builder and changes only count and startIndex.
     */
    override fun newBlockQuery(
        count: Int,
        startIndex: Int,
    ): FilterQuery = newBuilder().count(count).startIndex(startIndex).build()

    public companion object {

        // Returns a fresh builder for the given type, or null when the type is null.
        @JvmStatic
        public fun builderFor(type: FilterType?): FilterQueryBuilder<*, *>? {
            // The when has no else branch, so a new FilterType constant must get its own branch
            // here before this compiles.
            return when (type) {
                null -> null
                FilterType.POI -> PoiFilterQuery.builder()
                FilterType.TOUR -> TourFilterQuery.builder()
                FilterType.FACILITY -> FacilityFilterQuery.builder()
                FilterType.OFFER -> OfferFilterQuery.builder()
                FilterType.HUT -> HutFilterQuery.builder()
                FilterType.STORY -> StoryFilterQuery.builder()
                FilterType.SKIRESORT -> SkiResortFilterQuery.builder()
                FilterType.TRACK -> TrackFilterQuery.builder()
                FilterType.TRACK_STATS -> TrackStatsFilterQuery.builder()
                FilterType.WEBCAM -> WebcamFilterQuery.builder()
                FilterType.CHALLENGE -> ChallengeFilterQuery.builder()
                FilterType.CONDITION -> ConditionFilterQuery.builder()
                FilterType.EVENT -> EventFilterQuery.builder()
                FilterType.GASTRONOMY -> GastronomyFilterQuery.builder()
                FilterType.PLAN -> PlanFilterQuery.builder()
                FilterType.IMAGE -> ImageFilterQuery.builder()
                FilterType.LITERATURE -> LiteratureFilterQuery.builder()
                FilterType.LODGING -> LodgingFilterQuery.builder()
                FilterType.TASK -> TaskFilterQuery.builder()
                FilterType.TEAM_ACTIVITY -> TeamActivityFilterQuery.builder()
                FilterType.SOCIAL_GROUP -> SocialGroupFilterQuery.builder()
            }
        }
    }

    /**
     * Maps each parameter to the raw key that is stored in the query, such as "bbox" for the
     * bounding box.
     */
    public enum class ParameterName(public val rawValue: String) {
        TYPE("type"),
        QUERY("query"),
        COUNT("count"),
        START_INDEX("startIndex"),
        BOUNDING_BOX("bbox"),
        REGIONS("regions"),
        CATEGORIES("categories"),
        LATITUDE("lat"),
        LONGITUDE("lng"),
        QUANTITY_FORMAT("qFormat"),
        FULLY_TRANSLATED_LANGUAGES("fullyTranslatedLangus"),
        ;

        public companion object {

            @JvmStatic
            public fun from(value: String?): ParameterName? {
                // A null value returns null instead of matching any constant.
                return values().firstOrNull { value != null && it.rawValue == value }
            }
        }
    }

    public enum class QuantityFormat(public val rawValue: String) {
        METRIC("metric"),
        IMPERIAL("imperial"),
        ;

        public companion object {

            @JvmStatic
            public fun from(value: String?): QuantityFormat? {
                return values().firstOrNull { value != null && it.rawValue == value }
            }
        }
    }

    /**
     * The self type T lets every chained setter return the concrete builder, and V is the query
     * type it builds.
     */
    public abstract class FilterQueryBuilder<T : FilterQueryBuilder<T, V>, V : FilterQuery> : GetQuery.GetQueryBuilder<T, V> {

        constructor() : super()
        constructor(other: GetQuery) : super(other)

        public fun type(type: FilterType?): T {
            return set(ParameterName.TYPE.rawValue, type?.rawValue)
        }

        public fun query(query: String?): T {
            return set(ParameterName.QUERY.rawValue, query)
        }

        public fun count(count: Int): T {
            return set(ParameterName.COUNT.rawValue, count)
        }

        public fun startIndex(startIndex: Int): T {
            return set(ParameterName.START_INDEX.rawValue, startIndex)
        }

        /**
         * Filters for entries within a specific bounding box using the given coordinates.
         * The parameters [southWest] and [northEast] specify the south west and north east corner of the bounding box.
         *
         * @param southWest The south west corner of the bounding box.
         * @param northEast The north east corner of the bounding box.
         */
        public fun boundingBox(southWest: ApiLocation, northEast: ApiLocation): T {
            // Validity is checked by the BoundingBox overload, which this call delegates to.
            return boundingBox(BoundingBox(southWest, northEast))
        }

        public fun boundingBox(latitudeSouth: Double, longitudeWest: Double, latitudeNorth: Double, longitudeEast: Double): T {
            return boundingBox(ApiLocation(latitudeSouth, longitudeWest), ApiLocation(latitudeNorth, longitudeEast))
        }

        public fun boundingBox(boundingBox: BoundingBox?): T {
            // The longitude-first order must match the order that the boundingBox getter reads.
            if (boundingBox != null && boundingBox.isValid) {
                return set(
                    ParameterName.BOUNDING_BOX.rawValue,
                    listOf(
                        boundingBox.southWest.longitude,
                        boundingBox.southWest.latitude,
                        boundingBox.northEast.longitude,
                        boundingBox.northEast.latitude,
                    ),
                )
            }
            // A null or invalid box clears the parameter instead of keeping an earlier value; the
            // typed null picks the collection overload of set.
            return set(ParameterName.BOUNDING_BOX.rawValue, null as Collection<String>?)
        }

        public fun region(regionId: String?): T {
            // A null id clears the regions parameter.
            return regions(regionId?.let { setOf(it) })
        }

        public fun regions(vararg regionIds: String): T {
            // Duplicate ids collapse into one entry.
            return regions(regionIds.asSequence().toSet())
        }

        public fun regions(regionIds: Set<String>?): T {
            return set(ParameterName.REGIONS.rawValue, regionIds)
        }

        public fun category(categoryId: String?): T {
            return categories(categoryId?.let { setOf(it) })
        }

        public fun categories(vararg categoryIds: String): T {
            return categories(categoryIds.asSequence().toSet())
        }

        public fun categories(categoryIds: Set<String>?): T {
            return set(ParameterName.CATEGORIES.rawValue, categoryIds)
        }

        public fun quantityFormat(quantityFormat: QuantityFormat?): T {
            return set(ParameterName.QUANTITY_FORMAT.rawValue, quantityFormat?.rawValue)
        }

        public fun fullyTranslatedLanguage(languageCode: String?): T {
            return fullyTranslatedLanguages(languageCode?.let { setOf(it) })
        }

        public fun fullyTranslatedLanguages(vararg languageCodes: String): T {
            return fullyTranslatedLanguages(languageCodes.toSet())
        }

        public fun fullyTranslatedLanguages(languageCodes: Set<String>?): T {
            return set(ParameterName.FULLY_TRANSLATED_LANGUAGES.rawValue, languageCodes)
        }

        /**
         * Adds the passed values to the given parameter.
         *
         * Activity scale parameters map a group of difficulties (tags) to a
         * pair of outdoor activity tags.
         *
         * See also [removeActivityScaleParameterValue]
         */
        public fun addActivityScaleParameterValue(
            key: String,
            difficultiesGroupId: String,
            tagStartId: String,
            tagEndId: String,
        ): T {
            // Encodes one entry, for example group g1 with tags t1 and t2 becomes "(g1:t1,t2)".
            val value = "($difficultiesGroupId:$tagStartId,$tagEndId)"
            if (has(key)) {
                val previousValue = get(key) ?: return set(key = key, value = value)
                // Replaces any existing entry for the same group, so adding g1 twice leaves only
                // the newest "(g1:...)" entry.
                val newValue = previousValue.dropActivityScaleDifficultiesGroupId(difficultiesGroupId).plus(value)
                set(key = key, values = newValue)
            } else {
                set(key = key, value = value)
            }
            // The results of set in the branches are discarded, so the builder is returned here.
            return self()
        }

        /**
         * Removes the values from the passed parameter and id group.
         *
         * Activity scale parameters map a group of difficulties (tags) to a
         * pair of outdoor activity tags.
         * Use [getActivityScaleValues] in [FilterQuery] to get the existing
         * values.
         *
         * See also [addActivityScaleParameterValue]
         */
        public fun removeActivityScaleParameterValue(key: String, difficultiesGroupId: String): T {
            // Removing from an absent parameter leaves the builder unchanged.
            if (!has(key)) return self()
            val previousValue = get(key) ?: return self()
            val newValue = previousValue.dropActivityScaleDifficultiesGroupId(difficultiesGroupId)
            return set(key = key, values = newValue)
        }

        private fun String.dropActivityScaleDifficultiesGroupId(groupId: String): Set<String> {
            // Splits only on commas that are not followed by a closing bracket before an opening
            // one, so "(g1:a,b),(g2:c,d)" splits into its two entries and keeps the commas inside
            // them.
            return this.split(",(?![^(\\[]*[])])".toRegex())
                .filter { it.isNotEmpty() }
                .filterNot { it.startsWith(String.format(Locale.ENGLISH, "(%s:", groupId)) }
                .toSet()
        }

        public fun apply(suggestion: FilterSuggestion?): T {
            if (suggestion == null) return self()
            suggestion.parameters.forEach { parameter ->
                if (parameter.isInvert == suggestion.isActive) {
                    if (parameter.type == Parameter.Type.MULTI_VALUE) {
                        // Multi-value parameters gain or lose the single value, while other
                        // parameters are overwritten or cleared as a whole.
                        addMultiValueParameterValue(parameter.name, parameter.value)
                    } else {
                        set(parameter.name, parameter.value)
                    }
                } else {
                    if (parameter.type == Parameter.Type.MULTI_VALUE) {
                        removeMultiValueParameterValue(parameter.name, parameter.value)
                    } else {
                        set(parameter.name, null as String?)
                    }
                }
            }
            return self()
        }
    }
}
