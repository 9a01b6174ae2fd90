package com.zendelix.sdk.api.sync.store.objects

/**
 * Result object type that can be returned after querying the [SyncEngineObjectStore].
 */

public class SyncEngineObjectStoreQueryResult private constructor(builder: Builder) {

    /**
     * Each map stays null until a property of that type is set, so getters return null both for a
     * missing key and for a map never created.
     */
    private val doubleProperties: Map<String, Double>? = builder.doubleProperties?.toMap()
    private val integerProperties: Map<String, Int>? = builder.integerProperties?.toMap()
    private val longProperties: Map<String, Long>? = builder.longProperties?.toMap()
    private val stringProperties: Map<String, String>? = builder.stringProperties?.toMap()

    /**
     * Returns a property of this result object.
     */

    public fun getDouble(property: String): Double? = doubleProperties?.get(property)

    /**
     * Returns a property of this result object.
     */

    public fun getInteger(property: String): Int? = integerProperties?.get(property)

    /**
     * Returns a property of this result object.
     */

    public fun getLong(property: String): Long? = longProperties?.get(property)

    /**
     * Returns a property of this result object.
     */

    public fun getString(property: String): String? = stringProperties?.get(property)

    /**
     * Returns a new [Builder] with the values of this object.
     */

    public fun newBuilder(): Builder = Builder(this)

    public companion object {
        /**
         * Returns a new [Builder] instance for this class.
         */

        @JvmStatic
        public fun builder(): Builder = Builder()
    }

    /**
     * A selection of attributes of this class can be provided with the [Builder] class.
     *
     * Note that while methods can be chained to string together multiple calls,
     * the [Builder] itself is mutable and the method calls always return the
     * same instance, not a copy!
     */

    public class Builder() {

        /**
         * Kept null until first use; doubleProperty creates it lazily, doubleProperties may reset
         * it to null.
         */
        internal var doubleProperties: MutableMap<String, Double>? = null

        internal var integerProperties: MutableMap<String, Int>? = null

        internal var longProperties: MutableMap<String, Long>? = null

        internal var stringProperties: MutableMap<String, String>? = null

        /**
         * Copies each map so that editing the new builder leaves the source result unchanged.
         */
        public constructor(copy: SyncEngineObjectStoreQueryResult) : this() {
            this.stringProperties = copy.stringProperties?.toMutableMap()
            this.doubleProperties = copy.doubleProperties?.toMutableMap()
            this.integerProperties = copy.integerProperties?.toMutableMap()
            this.longProperties = copy.longProperties?.toMutableMap()
        }

        /**
         * Returns a new [SyncEngineObjectStoreQueryResult] instance with the values provided.
         */

        public fun build(): SyncEngineObjectStoreQueryResult = SyncEngineObjectStoreQueryResult(this)

        /**
         * Sets the properties of this result object.
         */

        public fun doubleProperties(doubleProperties: Map<String, Double>?): Builder {
            // Copies the argument so later changes by the caller do not reach the builder; passing
            // null clears all double properties.
            this.doubleProperties = doubleProperties?.toMutableMap()
            return this
        }

        /**
         * Adds a property to this result object.
         */

        public fun doubleProperty(key: String, value: Double): Builder {
            // LinkedHashMap keeps the insertion order of added properties.
            if (this.doubleProperties == null) {
                this.doubleProperties = LinkedHashMap()
            }
            // A repeated key overwrites the earlier value.
            this.doubleProperties?.put(key, value)
            return this
        }

        /**
         * Sets the properties of this result object.
         */

        public fun integerProperties(integerProperties: Map<String, Int>?): Builder {
            // Copies the argument; null clears all integer properties.
            this.integerProperties = integerProperties?.toMutableMap()
            return this
        }

        /**
         * Adds a property to this result object.
         */

        public fun integerProperty(key: String, value: Int): Builder {
            // Created lazily on first add, preserving insertion order.
            if (this.integerProperties == null) {
                this.integerProperties = LinkedHashMap()
            }
            this.integerProperties?.put(key, value)
            return this
        }

        /**
         * Sets the properties of this result object.
         */

        public fun longProperties(longProperties: Map<String, Long>?): Builder {
            // Copies the argument; null clears all long properties.
            this.longProperties = longProperties?.toMutableMap()
            return this
        }

        /**
         * Adds a property to this result object.
         */

        public fun longProperty(key: String, value: Long): Builder {
            // Created lazily on first add, preserving insertion order.
            if (this.longProperties == null) {
                this.longProperties = LinkedHashMap()
            }
            this.longProperties?.put(key, value)
            return this
        }

        /**
         * Sets the properties of this result object.
         */

        public fun stringProperties(stringProperties: Map<String, String>?): Builder {
            // Copies the argument; null clears all string properties.
            this.stringProperties = stringProperties?.toMutableMap()
            return this
        }

        /**
         * Adds a property to this result object.
         */

        public fun stringProperty(key: String, value: String): Builder {
            // Created lazily on first add, preserving insertion order.
            if (this.stringProperties == null) {
                this.stringProperties = LinkedHashMap()
            }
            this.stringProperties?.put(key, value)
            return this
        }
    }
}
