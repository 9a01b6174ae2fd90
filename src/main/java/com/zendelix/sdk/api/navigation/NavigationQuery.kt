/*
 * Holds the parameters for a navigation calculation as named values, set through the Builder and
 * read back by typed getters. Each setter stores its value under a ParameterName raw key, and each
 * getter reads that key and converts it, giving false or null when it is absent. Enums are stored
 * as their raw strings and turned back into enums on read. newBuilder copies an existing query so
 * that it can be changed without touching the original.
 */
package com.zendelix.sdk.api.navigation

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.api.filter.FilterQuery
import com.zendelix.sdk.modules.RoutingModule

/**
 * A query for calculating navigation information.
 */
public class NavigationQuery private constructor(builder: Builder) : GetQuery(builder) {
    /**
     * Each rawValue is the key used both when a value is stored and when it is read.
     */
    public enum class ParameterName(public val rawValue: String) {
        QUANTITY_FORMAT("qFormat"),
        PROFILE("profile"),
        SPEED("speed"),
        SKIP_SNAP_TO_NETWORK("skipSnapToNetwork"),
        REVERSE("reverse"),
        SOURCES("sources"),
        FALLBACK_LANGUAGE_CODE("fallbackLanguageCode"),
        ENABLE_MANUAL_SEGMENTS("enableManualSegments");
    }

    /**
     * Reads the stored raw string and maps it back to a format through from.
     */
    public val quantityFormat: FilterQuery.QuantityFormat?
        get() = FilterQuery.QuantityFormat.from(getStringValue(ParameterName.QUANTITY_FORMAT.rawValue))

    public val profile: String?
        get() = getStringValue(ParameterName.PROFILE.rawValue)

    /**
     * Routing speed, or null if not set.
     */
    public val speed: Double?
        get() = getDoubleValue(ParameterName.SPEED.rawValue, Double.NaN)
            .takeIf { !it.isNaN() }

    /**
     * An absent value reads as false, so this getter never returns null.
     */
    public val skipSnapToNetwork: Boolean
        get() = getBoolean(ParameterName.SKIP_SNAP_TO_NETWORK.rawValue) ?: false

    public val reverse: Boolean
        get() = getBoolean(ParameterName.REVERSE.rawValue) ?: false

    /**
     * The routing sources to use.
     */
    public val sources: Set<RoutingModule.RoutingSource>?
        get() = getTypedValuesSet(ParameterName.SOURCES.rawValue) { RoutingModule.RoutingSource.from(it) }?.toSet()

    public val fallbackLanguageCode: String?
        get() = getStringValue(ParameterName.FALLBACK_LANGUAGE_CODE.rawValue)

    /**
     * Defaults to false when the parameter was never set.
     */
    public val enableManualSegments: Boolean
        get() = getBoolean(ParameterName.ENABLE_MANUAL_SEGMENTS.rawValue) ?: false

    /** @exclude */
    override fun newBuilder(): Builder {
        // Starts a builder from this query's values, so a changed copy can be built while this
        // query stays unchanged.
        return Builder(this)
    }

    public class Builder : GetQueryBuilder<Builder, NavigationQuery> {
        public constructor() : super()

        /** @exclude */
        public constructor(query: NavigationQuery) : super(query)

        /**
         * Stores the raw string rather than the enum, which quantityFormat later maps back.
         */
        public fun quantityFormat(quantityFormat: FilterQuery.QuantityFormat): Builder {
            return set(ParameterName.QUANTITY_FORMAT.rawValue, quantityFormat.rawValue)
        }

        public fun profile(profile: String?): Builder {
            return set(ParameterName.PROFILE.rawValue, profile)
        }

        /**
         * Passing null stores null; the speed getter reads that through its NaN fallback and
         * returns null.
         */
        public fun speed(speed: Double?): Builder {
            return set(ParameterName.SPEED.rawValue, speed)
        }

        public fun skipSnapToNetwork(skipSnapToNetwork: Boolean): Builder {
            return set(ParameterName.SKIP_SNAP_TO_NETWORK.rawValue, skipSnapToNetwork)
        }

        public fun reverse(reverse: Boolean): Builder {
            return set(ParameterName.REVERSE.rawValue, reverse)
        }

        /**
         * Replaces any earlier sources with a one-element set rather than adding to them.
         */
        public fun source(source: RoutingModule.RoutingSource): Builder {
            return sources(setOf(source))
        }

        /**
         * Duplicate arguments collapse into one entry when they are turned into a set.
         */
        public fun sources(vararg sources: RoutingModule.RoutingSource): Builder {
            return sources(sources.toSet())
        }

        /**
         * Each source is stored by its rawValue, and null clears the parameter; the getter maps
         * the raw values back through RoutingSource.from.
         */
        public fun sources(sources: Set<RoutingModule.RoutingSource>?): Builder {
            @Suppress("UNCHECKED_CAST")
            return set(
                ParameterName.SOURCES.rawValue,
                sources?.toSet()
            ) { it.rawValue }
        }

        public fun fallbackLanguageCode(fallbackLanguageCode: String?): Builder {
            return set(ParameterName.FALLBACK_LANGUAGE_CODE.rawValue, fallbackLanguageCode)
        }

        /**
         * Enables manual segments.
         *
         * @param enableManualSegments `true` to enable the feature
         * @return This builder.
         */
        public fun enableManualSegments(enableManualSegments: Boolean): Builder {
            return set(ParameterName.ENABLE_MANUAL_SEGMENTS.rawValue, enableManualSegments)
        }

        override fun self(): Builder {
            return this
        }

        /**
         * Nothing is checked here, so an empty builder gives a query in which every getter returns
         * its default.
         */
        override fun build(): NavigationQuery {
            return NavigationQuery(this)
        }
    }

    public companion object {
        @JvmStatic
        public fun builder(): Builder {
            return Builder()
        }
    }
}
