/*
 * Builds an immutable GET query for way attributes whose values live in the key/value parameter
 * store inherited from GetQuery. Each Builder setter writes its value under the raw string key
 * from ParameterName, and the query's read-only properties read the same key back. Enum values are
 * written as their rawValue strings and turned back into enums with a from() lookup when read. The
 * constructor is private, so a query comes only from Builder.build(), and newBuilder() seeds a
 * builder from an existing query so a copy can be changed without touching the original.
 */
package com.zendelix.sdk.api.navigation

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.api.filter.FilterQuery
import com.zendelix.sdk.modules.RoutingModule
import kotlin.jvm.JvmStatic

/**
 * Represents properties for a wayAttributes query
 */
public class WayAttributesQuery private constructor(builder: Builder) : GetQuery(builder) {

    // -------------------------------------------------------------------------------
    // region builder
    // -------------------------------------------------------------------------------

    public class Builder : GetQueryBuilder<Builder, WayAttributesQuery> {
        public constructor() : super()
        /**
         * Starts from an existing query's parameters; newBuilder() uses this constructor so
         * changes apply to a copy.
         */
        public constructor(query: WayAttributesQuery) : super(query)

        /**
         * Returning the concrete Builder lets the generic set/remove helpers of GetQueryBuilder
         * chain back into this class's own setters.
         */
        override fun self(): Builder {
            return this
        }

        /**
         * Add descriptions data
         */
        public fun addDescriptions(addDescriptions: Boolean): Builder {
            return set(ParameterName.ADD_DESCRIPTIONS.rawValue, addDescriptions)
        }

        /**
         * The ascent of the tour
         */
        public fun ascent(ascent: Int?): Builder {
            return set(ParameterName.ASCENT.rawValue, ascent)
        }

        /**
         * Category name
         */
        public fun categoryName(categoryName: String?): Builder {
            return set(ParameterName.CATEGORY_NAME.rawValue, categoryName)
        }

        /**
         * The duration of the tour
         */
        public fun duration(duration: Int?): Builder {
            return set(ParameterName.DURATION.rawValue, duration)
        }

        /**
         * Fallback language code
         */
        public fun fallbackLanguageCode(fallbackLanguageCode: String?): Builder {
            return set(ParameterName.FALLBACK_LANGUAGE_CODE.rawValue, fallbackLanguageCode)
        }

        /**
         * Quantity format
         */
        public fun quantityFormat(quantityFormat: FilterQuery.QuantityFormat): Builder {
            // Stores the enum's rawValue string rather than the enum, which is why the
            // quantityFormat getter has to parse it back with from().
            return set(ParameterName.QUANTITY_FORMAT.rawValue, quantityFormat.rawValue)
        }

        /**
         * The routing source to use
         */
        public fun source(source: RoutingModule.RoutingSource): Builder {
            // Wraps one source in a one-element set and sends it down the same path as sources(),
            // so it is stored in the same list-of-raw-values form.
            return sources(setOf(source))
        }

        /**
         * List of alternative routing sources to consider
         */
        public fun sources(vararg sources: RoutingModule.RoutingSource): Builder {
            // Turning the vararg array into a set drops duplicates, so sources(A, A, B) stores
            // just A and B.
            return sources(sources.toSet())
        }

        /**
         * List of alternative routing sources to consider
         */
        public fun sources(sources: Set<RoutingModule.RoutingSource>?): Builder {
            // Converts the set to a list and maps each element to its rawValue string; a null set
            // gives null to set() instead of a list.
            return set(ParameterName.SOURCES.rawValue, sources?.toList()) { it.rawValue }
        }

        /**
         * The date and time of the tour
         */
        public fun timestamp(timestamp: String?): Builder {
            return set(ParameterName.TIMESTAMP.rawValue, timestamp)
        }

        /**
         * The timezone of the tour
         */
        public fun timezone(timezone: String?): Builder {
            return set(ParameterName.TIMEZONE.rawValue, timezone)
        }

        override fun build(): WayAttributesQuery {
            return WayAttributesQuery(this)
        }
    }

    // -------------------------------------------------------------------------------
    // endregion builder
    // -------------------------------------------------------------------------------

    // -------------------------------------------------------------------------------
    // region parameters
    // -------------------------------------------------------------------------------

    override fun newBuilder(): Builder {
        return Builder(this)
    }

    public val addDescriptions: Boolean?
        get() = getBoolean(ParameterName.ADD_DESCRIPTIONS.rawValue)

    public val ascent: Int?
        get() = getIntValue(ParameterName.ASCENT.rawValue)

    public val categoryName: String?
        get() = getStringValue(ParameterName.CATEGORY_NAME.rawValue)

    public val duration: String?
        get() = getStringValue(ParameterName.DURATION.rawValue)

    public val fallbackLanguageCode: String?
        get() = getStringValue(ParameterName.FALLBACK_LANGUAGE_CODE.rawValue)

    /**
     * Reverses the setter's conversion by reading the stored "qFormat" string and handing it to
     * QuantityFormat.from().
     */
    public val quantityFormat: FilterQuery.QuantityFormat?
        get() = FilterQuery.QuantityFormat.from(getStringValue(ParameterName.QUANTITY_FORMAT.rawValue))

    /**
     * Maps each stored raw string through RoutingSource.from() and collects the results into a
     * set; the result is null when getTypedValuesSet returns null.
     */
    public val sources: Set<RoutingModule.RoutingSource>?
        get() = getTypedValuesSet(ParameterName.SOURCES.rawValue) { RoutingModule.RoutingSource.from(it) }?.toSet()

    public val timestamp: String?
        get() = getStringValue(ParameterName.TIMESTAMP.rawValue)

    public val timezone: String?
        get() = getStringValue(ParameterName.TIMEZONE.rawValue)

    // endregion

    public companion object {
        // @JvmStatic lets Java call WayAttributesQuery.builder() directly, and the suppression
        // silences the warning about inlining a function that takes no lambda.
        @Suppress("NOTHING_TO_INLINE")
        @JvmStatic
        inline fun builder(): Builder {
            return Builder()
        }
    }

    /**
     * Each rawValue is the key used both for writing and for reading, so it must stay the same on
     * both sides; QUANTITY_FORMAT uses "qFormat", not its Kotlin name.
     */
    public enum class ParameterName(val rawValue: String) {
        ADD_DESCRIPTIONS("addDescriptions"),
        ASCENT("ascent"),
        CATEGORY_NAME("categoryName"),
        DURATION("duration"),
        FALLBACK_LANGUAGE_CODE("fallbackLanguageCode"),
        QUANTITY_FORMAT("qFormat"),
        SOURCES("sources"),
        TIMESTAMP("timestamp"),
        TIMEZONE("timezone"),
    }
}
