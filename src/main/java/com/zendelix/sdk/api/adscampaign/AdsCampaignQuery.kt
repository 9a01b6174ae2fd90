/*
 * Holds the parameters of an ad-campaign lookup by name in the GetQuery store, read back through
 * typed getters and written through the Builder. A query is never changed in place: newBuilder
 * copies all of its values into a builder, and newBlockQuery uses that copy to make the paged
 * queries. The bounding box is stored as four doubles, longitude before latitude, and rebuilt into
 * a BoundingBox when read. ZoneNames lists the zone strings and maps each content type to its
 * recommendation zone.
 */
package com.zendelix.sdk.api.adscampaign

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.paging.IdBlockQuery

/**
 * A query object for the ads campaign API.
 */
public class AdsCampaignQuery private constructor(builder: Builder) : GetQuery(builder),
    IdBlockQuery<AdsCampaignQuery> {

    public override val count: Int?
        get() = getIntValue(ParameterName.COUNT.rawValue)

    public val startIndex: Int?
        get() = getIntValue(ParameterName.START_INDEX.rawValue)

    public val contentId: String?
        get() = getStringValue(ParameterName.CONTENT_ID.rawValue)
    public val regionId: String?
        get() = getStringValue(ParameterName.REGION_ID.rawValue)
    public val types: Set<String>?
        get() = getStringValuesSet(ParameterName.TYPES.rawValue)
    public val zone: String?
        get() = getStringValue(ParameterName.ZONE.rawValue)
    /**
     * Stored values are parsed as doubles, and anything other than exactly four yields null. For
     * example, [11.0, 47.0, 12.0, 48.0] becomes south-west latitude 47, longitude 11 and
     * north-east latitude 48, longitude 12, because ApiLocation takes latitude first.
     */
    public val boundingBox: BoundingBox?
        get() = getTypedValues(ParameterName.BOUNDING_BOX.rawValue) { value ->
            when (value) {
                null -> null
                else -> value.toDoubleOrNull()
            }
        }
            ?.takeIf { it.size == 4 }
            ?.let {
                BoundingBox.builder()
                    .southWest(ApiLocation((it[1] as Number).toDouble(), (it[0] as Number).toDouble()))
                    .northEast(ApiLocation((it[3] as Number).toDouble(), (it[2] as Number).toDouble()))
                    .build()
            }

    /**
     * Every other parameter carries over. newBlockQuery(20, 40) keeps contentId, zone, types and
     * bbox, and changes only count to 20 and startIndex to 40.
     */
    public override fun newBlockQuery(count: Int, startIndex: Int): AdsCampaignQuery =
        newBuilder()
            .count(count)
            .startIndex(startIndex)
            .build()

    public override fun newBuilder(): Builder = Builder(this)

    public class Builder : GetQuery.GetQueryBuilder<Builder, AdsCampaignQuery> {

        // A fresh builder already has its zone set to "test". Callers choose another zone by
        // calling zone(), and zone(null) sets it to null.
        public constructor() {
            zone("test")
        }

        // The copy starts from all of the given query's values, so the builder defaults, including
        // the zone, are not applied.
        public constructor(query: AdsCampaignQuery) : super(query)

        public override fun self(): Builder = this

        public override fun build(): AdsCampaignQuery = AdsCampaignQuery(this)

        public fun count(count: Int): Builder = set(ParameterName.COUNT.rawValue, count)
        public fun startIndex(startIndex: Int): Builder = set(ParameterName.START_INDEX.rawValue, startIndex)
        public fun contentId(contentId: String?): Builder = set(ParameterName.CONTENT_ID.rawValue, contentId)
        public fun regionId(regionId: String?): Builder = set(ParameterName.REGION_ID.rawValue, regionId)
        // A null type gives an empty set, not a null one.
        public fun type(type: String?): Builder = types(setOfNotNull(type))
        public fun types(types: Set<String>?): Builder = set(ParameterName.TYPES.rawValue, types)
        public fun types(vararg types: String): Builder = types(types.asList().toSet())
        public fun zone(zone: String?): Builder = set(ParameterName.ZONE.rawValue, zone)

        public fun boundingBox(southWest: ApiLocation, northEast: ApiLocation): Builder =
            boundingBox(BoundingBox(southWest, northEast))

        // Only a non-null box that reports itself valid is stored, as southWest longitude,
        // southWest latitude, northEast longitude, northEast latitude, the order the getter reads
        // back. Anything else clears the parameter.
        public fun boundingBox(boundingBox: BoundingBox?): Builder =
            if (boundingBox != null && boundingBox.isValid) {
                set(
                    ParameterName.BOUNDING_BOX.rawValue,
                    listOf(
                        boundingBox.southWest.longitude,
                        boundingBox.southWest.latitude,
                        boundingBox.northEast.longitude,
                        boundingBox.northEast.latitude
                    )
                )
            } else {
                set(ParameterName.BOUNDING_BOX.rawValue, null as Collection<Double>?)
            }

        // The arguments are taken latitude first, the reverse of the stored order.
        public fun boundingBox(
            latitudeSouth: Double,
            longitudeWest: Double,
            latitudeNorth: Double,
            longitudeEast: Double
        ): Builder = boundingBox(
            ApiLocation(latitudeSouth, longitudeWest),
            ApiLocation(latitudeNorth, longitudeEast)
        )
    }

    public companion object {

        /**
         * Creates a new [Builder].
         */
        @JvmStatic
        public fun builder(): Builder = Builder()
    }

    /**
     * @suppress
     */
    public enum class ParameterName(public val rawValue: String) {
        /**
         * Each raw value is the name under which the parameter is stored and read; count and
         * startIndex are the two that newBlockQuery rewrites for paging.
         */
        COUNT("count"),
        START_INDEX("startIndex"),
        CONTENT_ID("contentId"),
        ZONE("zone"),
        REGION_ID("regionId"),
        TYPES("types"),
        BOUNDING_BOX("bbox"),
    }

    /**
     * All zones that are available to reserve content towards
     */
    public enum class ZoneNames(public val rawValue: String) {
        START("start"),
        LIST_TEASER("listTeaser"),
        RECOMMENDED_TEASER("recommendedTeaser"),
        RECOMMENDED_TOURS("recommendedTours"),
        RECOMMENDED_POIS("recommendedPois"),
        RECOMMENDED_HUTS("recommendedHuts"),
        RECOMMENDED_LODGINGS("recommendedLodgings"),
        RECOMMENDED_GASTROS("recommendedGastros"),
        RECOMMENDED_EVENTS("recommendedEvents"),
        RECOMMENDED_OFFERS("recommendedOffers"),
        RECOMMENDED_STORIES("recommendedStories"),
        PRODUCT_CONTENT_TEASER("productContentTeaser");

        public companion object {
            /**
             * Types without an entry map to the recommendedTeaser zone. The start and listTeaser
             * zones are never returned here.
             */
            public fun getZoneName(ooiType: OoiType): String =
                when (ooiType) {
                    OoiType.TOUR -> RECOMMENDED_TOURS.rawValue
                    OoiType.POI -> RECOMMENDED_POIS.rawValue
                    OoiType.HUT -> RECOMMENDED_HUTS.rawValue
                    OoiType.LODGING -> RECOMMENDED_LODGINGS.rawValue
                    OoiType.GASTRONOMY -> RECOMMENDED_GASTROS.rawValue
                    OoiType.EVENT -> RECOMMENDED_EVENTS.rawValue
                    OoiType.OFFER -> RECOMMENDED_OFFERS.rawValue
                    OoiType.STORY -> RECOMMENDED_STORIES.rawValue
                    OoiType.PRODUCT -> PRODUCT_CONTENT_TEASER.rawValue
                    else -> RECOMMENDED_TEASER.rawValue
                }
        }
    }
}
