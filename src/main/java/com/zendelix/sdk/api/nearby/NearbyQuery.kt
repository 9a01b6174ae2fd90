/*
 * Holds a nearby lookup: the object id, its type and its categories are plain properties taken
 * from the builder, while count, start index and bounding box go into the inherited parameter
 * store. Building fails when no id was set. newBlockQuery copies a query through newBuilder and
 * overrides only count and start index, which is how NearbyApi's pagers request ids one block at a
 * time.
 */
package com.zendelix.sdk.api.nearby

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.paging.IdBlockQuery
import com.zendelix.sdk.utils.CollectionUtils
import kotlin.jvm.JvmStatic

/**
 * Represents properties for a list-nearby query.
 *
 * @property[id] The id of the OOI
 * @property[count] The number of OOIs to return
 * @property[startIndex] For paging
 * @property[categories] The specific categories to return
 * @property[type] The type of the OOI
 */
public class NearbyQuery(builder: Builder) : GetQuery(builder), IdBlockQuery<NearbyQuery> {

    // -------------------------------------------------------------------------------
    // region builder
    // -------------------------------------------------------------------------------

    public class Builder : GetQueryBuilder<Builder, NearbyQuery> {
        public constructor() : super()
        /**
         * id, categories and type are builder fields, not stored parameters, so they are copied
         * here one by one to carry them into the new builder.
         */
        public constructor(query: NearbyQuery) : super(query) {
            id = query.id
            categories = CollectionUtils.safeCopy(query.categories)
            type = query.type
        }

        public override fun self(): Builder {
            return this
        }

        public fun bbox(boundingBox: BoundingBox?): Builder {
            // A valid box is stored as four strings in the order west lon, south lat, east lon,
            // north lat; southwest (lat 47, lon 10) and northeast (lat 48, lon 11) give [10, 47,
            // 11, 48].
            if (boundingBox != null && boundingBox.isValid) {
                return set(
                    ParameterName.BOUNDING_BOX.rawValue,
                    listOf(
                        boundingBox.southWest.longitude,
                        boundingBox.southWest.latitude,
                        boundingBox.northEast.longitude,
                        boundingBox.northEast.latitude
                    )
                ) { it.toString() }
            } else {
                // A null or invalid box clears any bbox set earlier instead of leaving the old
                // value in place.
                return remove(ParameterName.BOUNDING_BOX.rawValue)
            }
        }

        /**
         * Nullable while building; build() throws when it is still null.
         */
        var id: String? = null

        public fun id(id: String?): Builder {
            this.id = id
            return this
        }

        var categories: List<String> = listOf()

        public fun categories(categories: List<String>): Builder {
            this.categories = categories
            return this
        }

        /**
         * Defaults to POI when type() is never called.
         */
        var type: OoiType = OoiType.POI

        public fun type(type: OoiType): Builder {
            this.type = type
            return this
        }

        public fun count(count: Int): Builder {
            return set(ParameterName.COUNT.rawValue, count)
        }

        public fun startIndex(startIndex: Int): Builder {
            return set(ParameterName.START_INDEX.rawValue, startIndex)
        }

        public override fun build(): NearbyQuery {
            return NearbyQuery(this)
        }
    }

    // -------------------------------------------------------------------------------
    // endregion builder
    // -------------------------------------------------------------------------------

    // -------------------------------------------------------------------------------
    // region parameters
    // -------------------------------------------------------------------------------

    /**
     * The id of the OOI
     */
    public val id: String

    /**
     * The specific categories to return
     */
    public val categories: List<String>

    /**
     * The type of the OOI
     */
    public val type: OoiType

    init {
        // A query without an id cannot build a request path, so construction stops here with
        // IllegalArgumentException.
        id = builder.id ?: throw IllegalArgumentException("id must not be null")
        categories = CollectionUtils.safeCopy(builder.categories)
        type = builder.type
    }

    override fun newBuilder(): Builder {
        return Builder(this)
    }

    /**
     * newBlockQuery(20, 40) keeps id, type, categories and bbox and sets count 20 and startIndex
     * 40.
     */
    override fun newBlockQuery(count: Int, startIndex: Int): NearbyQuery {
        return newBuilder()
            .count(count)
            .startIndex(startIndex)
            .build()
    }

    /**
     * The number of OOIs to return
     */
    override val count: Int?
        get() = getIntValue(ParameterName.COUNT.rawValue)

    /**
     * For paging
     */
    public val startIndex: Int?
        get() = getIntValue(ParameterName.START_INDEX.rawValue)

    // endregion

    public companion object {
        @Suppress("NOTHING_TO_INLINE")
        @JvmStatic
        public inline fun builder(): Builder {
            return Builder()
        }
    }

    /**
     * Raw keys under which count, start index and bounding box are written and read back.
     */
    public enum class ParameterName(val rawValue: String) {
        COUNT("count"),
        START_INDEX("startIndex"),
        BOUNDING_BOX("bbox"),
        DISPLAY("display"),
        CATEGORIES("categories"),
    }
}
