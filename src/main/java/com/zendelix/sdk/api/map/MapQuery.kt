package com.zendelix.sdk.api.map

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.paging.IdBlockQuery

/**
 * Query for map data; build() rejects any query whose bounding box cannot be read back, so every
 * built MapQuery carries a four-value bbox.
 */
public class MapQuery private constructor(builder: Builder) : GetQuery(builder), IdBlockQuery<MapQuery> {
    /** @exclude */
    public enum class ParameterName(public val rawValue: String) {
        COUNT("count"),
        START_INDEX("startIndex"),
        BOUNDING_BOX("bbox"),
        LAYER("layer") ;
    }

    override val count: Int?
        get() = getIntValue(ParameterName.COUNT.rawValue)

    /**
     * Keeps every other parameter, including the mandatory bbox, and only replaces paging values,
     * so the copy passes build().
     */
    override fun newBlockQuery(count: Int, startIndex: Int): MapQuery {
        return newBuilder()
            .count(count)
            .startIndex(startIndex)
            .build();
    }

    /** @exclude */
    override fun newBuilder(): Builder {
        return Builder(this);
    }

    public val startIndex: Int?
        get() = getIntValue(ParameterName.START_INDEX.rawValue)

    public val boundingBox: BoundingBox?
        get() {
            // Values that fail to parse as doubles become null entries, so the size check alone
            // does not rule out nulls in the list.
            val bboxValues = getTypedValues(ParameterName.BOUNDING_BOX.rawValue) { it?.toDoubleOrNull() }
            // The bbox is stored as exactly four numbers; any other count, or no value at all,
            // reads as no bounding box.
            if (bboxValues == null || bboxValues.size != 4) {
                return null
            }
            // Stored order is west, south, east, north (longitude before latitude), so indices 1
            // and 0 form the south-west corner and 3 and 2 the north-east. For [8.0, 47.0, 9.0,
            // 48.0] this gives south-west (47.0, 8.0) and north-east (48.0, 9.0).
            return BoundingBox.builder()
                .southWest(ApiLocation((bboxValues[1] as Number).toDouble(), (bboxValues[0] as Number).toDouble()))
                .northEast(ApiLocation((bboxValues[3] as Number).toDouble(), (bboxValues[2] as Number).toDouble()))
                .build()
        }

    public val layer: String?
        get() = getStringValue(ParameterName.LAYER.rawValue)

    public class Builder : GetQueryBuilder<Builder, MapQuery> {
        public constructor()
        public constructor(other: MapQuery) : super(other)

        /**
         * Overrides this query's count.
         *
         * @param count The max element count per page.
         * @return This builder.
         */
        public fun count(count: Int): Builder {
            return set(ParameterName.COUNT.rawValue, count)
        }

        /**
         * Overrides this query's startIndex.
         *
         * @param startIndex Specifies the page (index of the first result).
         * @return This builder.
         */
        public fun startIndex(startIndex: Int): Builder {
            return set(ParameterName.START_INDEX.rawValue, startIndex)
        }

        /**
         * Overrides this query's boundingBox.
         *
         * @param southWest The south west coordinate.
         * @param northEast The north east coordinate.
         * @return This builder.
         */
        public fun boundingBox(southWest: ApiLocation, northEast: ApiLocation): Builder {
            return boundingBox(BoundingBox(southWest, northEast))
        }

        /**
         * Overrides this query's boundingBox.
         *
         * @param latitudeSouth The south latitude of the bounding box.
         * @param longitudeWest The west longitude of the bounding box.
         * @param latitudeNorth The north latitude of the bounding box.
         * @param longitudeEast The east longitude of the bounding box.
         * @return This builder.
         */
        public fun boundingBox(latitudeSouth: Double, longitudeWest: Double, latitudeNorth: Double, longitudeEast: Double): Builder {
            return boundingBox(ApiLocation(latitudeSouth, longitudeWest), ApiLocation(latitudeNorth, longitudeEast))
        }

        /**
         * Overrides this query's boundingBox.
         *
         * @param boundingBox The bounding box.
         * @return This builder.
         * @see BoundingBox
         */
        public fun boundingBox(boundingBox: BoundingBox?): Builder {
            // A null or invalid box clears the parameter rather than keeping an earlier one, which
            // then makes build() throw.
            return if (boundingBox != null && boundingBox.isValid) {
                // Order must match what the boundingBox getter reads back: west, south, east,
                // north.
                val bboxValues = listOf(
                    boundingBox.southWest.longitude,
                    boundingBox.southWest.latitude,
                    boundingBox.northEast.longitude,
                    boundingBox.northEast.latitude
                )

                set(ParameterName.BOUNDING_BOX.rawValue, bboxValues)
            } else {
                set(ParameterName.BOUNDING_BOX.rawValue, null as Collection<*>?)
            }
        }

        /**
         * Overrides this query's layer.
         *
         * @param layer Defines the layer to use.
         * @return This builder.
         */
        public fun layer(layer: String): Builder {
            return set(ParameterName.LAYER.rawValue, layer)
        }

        override fun self(): Builder {
            return this;
        }

        // The check runs on the built query through the getter, so a bbox set with the wrong
        // number of values also fails here.
        override fun build(): MapQuery {
            return MapQuery(this).apply {
                // Throws IllegalArgumentException when no valid bounding box was set.
                if (boundingBox == null) {
                    throw IllegalArgumentException("BoundingBox is mandatory, must not create a query without boundingBox")
                }
            }
        }
    }

    public companion object {
        @JvmStatic
        public fun builder(): Builder {
            return Builder()
        }
    }
}
