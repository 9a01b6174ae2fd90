/*
 * Bundles every filter, projection, paging and ordering option for an object store lookup into one
 * immutable value, built through a nested Builder. Callers start from builder() or Builder() and
 * set options either by assigning the public vars or by chaining the setter methods, each of which
 * returns the same Builder. build() then passes the builder to the private constructor, whose init
 * block reads each builder field into a matching val. newBuilder() runs the reverse path, loading
 * every val of an existing query into a fresh Builder so a variant can be derived without touching
 * the original. The query and the builder share collection references rather than copies, and
 * every filter left unset stays null.
 */
package com.zendelix.sdk.api.sync.store.objects

import androidx.core.util.Pair

import com.zendelix.sdk.objects.BoundingBox

/**
 * An immutable query collection of properties that are used when querying an object store.
 */
public class SyncEngineObjectStoreQuery private constructor(builder: Builder) {

    /**
     * Copied from Builder.allowDeletedObjects, which defaults to false; the builder's own doc says
     * deleted objects are ignored unless this is true.
     */
    public val allowDeletedObjects: Boolean

    /**
     * The four selected sets hold property names grouped by value type. Null is the value when the
     * builder setter is never called, so null and an empty set are distinct values here.
     */
    public val selectedStringProperties: Set<String>?
    public val selectedDoubleProperties: Set<String>?
    public val selectedIntegerProperties: Set<String>?
    public val selectedLongProperties: Set<String>?

    public val count: Int

    /**
     * count and startIndex both come from builder fields that start at -1, so a query built
     * without calling count() or startIndex() carries -1. No range check happens in this class, so
     * zero or other negative values pass through unchanged.
     */
    public val startIndex: Int

    /**
     * Each equality, inequality, range and membership filter is a map keyed by property name, with
     * one map per value type (String, Double, Int, Long). A null map means that filter was never
     * set.
     */
    public val equalStringProperties: Map<String, String>?
    public val equalDoubleProperties: Map<String, Double>?
    public val equalIntegerProperties: Map<String, Int>?
    public val equalLongProperties: Map<String, Long>?
    public val trueBooleanProperties: Set<String>?

    public val nullOrMissingProperties: Set<String>?

    public val notEqualStringProperties: Map<String, String>?
    public val notEqualDoubleProperties: Map<String, Double>?
    public val notEqualIntegerProperties: Map<String, Int>?
    public val notEqualLongProperties: Map<String, Long>?
    public val falseBooleanProperties: Set<String>?

    public val notNullOrMissingProperties: Set<String>?

    public val anyOfStringProperties: Map<String, Set<String>>?
    public val anyOfDoubleProperties: Map<String, Set<Double>>?
    public val anyOfIntegerProperties: Map<String, Set<Int>>?
    public val anyOfLongProperties: Map<String, Set<Long>>?

    public val noneOfStringProperties: Map<String, Set<String>>?
    public val noneOfDoubleProperties: Map<String, Set<Double>>?
    public val noneOfIntegerProperties: Map<String, Set<Int>>?
    public val noneOfLongProperties: Map<String, Set<Long>>?

    public val greaterThanDoubleProperties: Map<String, Double>?
    public val greaterThanIntegerProperties: Map<String, Int>?
    public val greaterThanLongProperties: Map<String, Long>?

    public val lessThanDoubleProperties: Map<String, Double>?
    public val lessThanIntegerProperties: Map<String, Int>?
    public val lessThanLongProperties: Map<String, Long>?

    public val containedInStringProperties: Map<String, Pair<String, Set<String>>>?
    public val containedInDoubleProperties: Map<String, Pair<String, Set<Double>>>?
    public val containedInIntegerProperties: Map<String, Pair<String, Set<Int>>>?
    public val containedInLongProperties: Map<String, Pair<String, Set<Long>>>?

    public val notContainedInStringProperties: Map<String, Pair<String, Set<String>>>?
    public val notContainedInDoubleProperties: Map<String, Pair<String, Set<Double>>>?
    public val notContainedInIntegerProperties: Map<String, Pair<String, Set<Int>>>?
    public val notContainedInLongProperties: Map<String, Pair<String, Set<Long>>>?

    public val anyContainedInStringProperties: Map<String, Pair<String, Set<String>>>?
    public val anyContainedInDoubleProperties: Map<String, Pair<String, Set<Double>>>?
    public val anyContainedInIntegerProperties: Map<String, Pair<String, Set<Int>>>?
    public val anyContainedInLongProperties: Map<String, Pair<String, Set<Long>>>?

    public val regexProperties: Map<String, Pair<String, String>>?

    public val containedInBoundingBoxProperties: Map<String, BoundingBox>?
    public val intersectBoundingBoxProperties: Map<String, BoundingBox>?

    public val orderingProperty: String?
    public val isOrderingDescending: Boolean
    /**
     * The builder docs describe both ordering flags only in terms of orderingProperty being set,
     * but this class accepts them as true even while orderingProperty is null.
     */
    public val isOrderingLowercase: Boolean

    /**
     * Assigns each val exactly once from the builder's state at the moment build() runs. The
     * values are references, so a map or set passed into the builder is shared with the query
     * rather than copied, and later changes to a mutable collection behind it show through both.
     * Adding a new option means changing four places in step: the val, this block, the Builder var
     * and the copy constructor. If any one is missed, the option is dropped on build() or
     * newBuilder().
     */
    init {
        allowDeletedObjects = builder.allowDeletedObjects

        selectedStringProperties = builder.selectedStringProperties
        selectedDoubleProperties = builder.selectedDoubleProperties
        selectedIntegerProperties = builder.selectedIntegerProperties
        selectedLongProperties = builder.selectedLongProperties

        // With the builder defaults untouched, both fields arrive as -1; for example,
        // builder().build().count == -1.
        count = builder.count
        startIndex = builder.startIndex

        equalStringProperties = builder.equalStringProperties
        equalDoubleProperties = builder.equalDoubleProperties
        equalIntegerProperties = builder.equalIntegerProperties
        equalLongProperties = builder.equalLongProperties
        // Boolean filters come as two name sets, true and false, rather than as a map from name to
        // value.
        trueBooleanProperties = builder.trueBooleanProperties

        // No set is cross-checked against another, so one name may appear in both
        // nullOrMissingProperties and notNullOrMissingProperties.
        nullOrMissingProperties = builder.nullOrMissingProperties

        notEqualStringProperties = builder.notEqualStringProperties
        notEqualDoubleProperties = builder.notEqualDoubleProperties
        notEqualIntegerProperties = builder.notEqualIntegerProperties
        notEqualLongProperties = builder.notEqualLongProperties
        falseBooleanProperties = builder.falseBooleanProperties

        notNullOrMissingProperties = builder.notNullOrMissingProperties

        anyOfStringProperties = builder.anyOfStringProperties
        anyOfDoubleProperties = builder.anyOfDoubleProperties
        anyOfIntegerProperties = builder.anyOfIntegerProperties
        anyOfLongProperties = builder.anyOfLongProperties

        noneOfStringProperties = builder.noneOfStringProperties
        noneOfDoubleProperties = builder.noneOfDoubleProperties
        noneOfIntegerProperties = builder.noneOfIntegerProperties
        noneOfLongProperties = builder.noneOfLongProperties

        greaterThanDoubleProperties = builder.greaterThanDoubleProperties
        greaterThanIntegerProperties = builder.greaterThanIntegerProperties
        greaterThanLongProperties = builder.greaterThanLongProperties

        lessThanDoubleProperties = builder.lessThanDoubleProperties
        lessThanIntegerProperties = builder.lessThanIntegerProperties
        lessThanLongProperties = builder.lessThanLongProperties

        containedInStringProperties = builder.containedInStringProperties
        containedInDoubleProperties = builder.containedInDoubleProperties
        containedInIntegerProperties = builder.containedInIntegerProperties
        containedInLongProperties = builder.containedInLongProperties

        notContainedInStringProperties = builder.notContainedInStringProperties
        notContainedInDoubleProperties = builder.notContainedInDoubleProperties
        notContainedInIntegerProperties = builder.notContainedInIntegerProperties
        notContainedInLongProperties = builder.notContainedInLongProperties

        anyContainedInStringProperties = builder.anyContainedInStringProperties
        anyContainedInDoubleProperties = builder.anyContainedInDoubleProperties
        anyContainedInIntegerProperties = builder.anyContainedInIntegerProperties
        anyContainedInLongProperties = builder.anyContainedInLongProperties

        regexProperties = builder.regexProperties

        // Both bounding-box maps carry the BoundingBox objects set on the builder, keyed by
        // property name.
        containedInBoundingBoxProperties = builder.containedInBoundingBoxProperties
        intersectBoundingBoxProperties = builder.intersectBoundingBoxProperties

        orderingProperty = builder.orderingProperty
        // The builder names these flags orderingDescending and orderingLowercase, while the query
        // exposes them with an is prefix. This line and the copy constructor are where the two
        // names are mapped to each other.
        isOrderingDescending = builder.orderingDescending
        isOrderingLowercase = builder.orderingLowercase
    }

    /**
     * Returns a Builder preloaded with all of this query's values through the copy constructor.
     * Because this query's fields are read-only vals, editing the returned builder and calling
     * build() yields a new query and leaves this one as it was, although both still reference the
     * same collections.
     */
    public fun newBuilder(): Builder = Builder(this)

    /**
     * Mutable staging area for a query. Every option is a public var with a default, so it can be
     * set by assignment or through the fluent method of the same name. build() may be called any
     * number of times, and each call produces a separate query from the current state.
     */
    public class Builder {

        // False by default, so a freshly created builder produces a query that does not allow
        // deleted objects.
        public var allowDeletedObjects: Boolean = false

        // Projection sets start as null, and passing null to the matching setter restores that
        // default.
        public var selectedStringProperties: Set<String>? = null
        public var selectedDoubleProperties: Set<String>? = null
        public var selectedIntegerProperties: Set<String>? = null
        public var selectedLongProperties: Set<String>? = null

        // -1 is the starting value for both paging fields, and a query built without setting them
        // keeps -1.
        public var count: Int = -1
        public var startIndex: Int = -1

        // Every filter map starts null. Each setter replaces the whole map rather than merging
        // entries, so calling equalStringProperties twice keeps only the second map.
        public var equalStringProperties: Map<String, String>? = null
        public var equalDoubleProperties: Map<String, Double>? = null
        public var equalIntegerProperties: Map<String, Int>? = null
        public var equalLongProperties: Map<String, Long>? = null
        public var trueBooleanProperties: Set<String>? = null

        // Holds property names only, with no split by value type, unlike the equal and notEqual
        // maps around it.
        public var nullOrMissingProperties: Set<String>? = null

        public var notEqualStringProperties: Map<String, String>? = null
        public var notEqualDoubleProperties: Map<String, Double>? = null
        public var notEqualIntegerProperties: Map<String, Int>? = null
        public var notEqualLongProperties: Map<String, Long>? = null
        public var falseBooleanProperties: Set<String>? = null

        public var notNullOrMissingProperties: Set<String>? = null

        public var anyOfStringProperties: Map<String, Set<String>>? = null
        public var anyOfDoubleProperties: Map<String, Set<Double>>? = null
        public var anyOfIntegerProperties: Map<String, Set<Int>>? = null
        public var anyOfLongProperties: Map<String, Set<Long>>? = null

        public var noneOfStringProperties: Map<String, Set<String>>? = null
        public var noneOfDoubleProperties: Map<String, Set<Double>>? = null
        public var noneOfIntegerProperties: Map<String, Set<Int>>? = null
        public var noneOfLongProperties: Map<String, Set<Long>>? = null

        public var greaterThanDoubleProperties: Map<String, Double>? = null
        public var greaterThanIntegerProperties: Map<String, Int>? = null
        public var greaterThanLongProperties: Map<String, Long>? = null

        public var lessThanDoubleProperties: Map<String, Double>? = null
        public var lessThanIntegerProperties: Map<String, Int>? = null
        public var lessThanLongProperties: Map<String, Long>? = null

        // The contained-in families map each property name to an androidx Pair of a String and a
        // value set. This class stores the pairs as given and gives no meaning to either half.
        public var containedInStringProperties: Map<String, Pair<String, Set<String>>>? = null
        public var containedInDoubleProperties: Map<String, Pair<String, Set<Double>>>? = null
        public var containedInIntegerProperties: Map<String, Pair<String, Set<Int>>>? = null
        public var containedInLongProperties: Map<String, Pair<String, Set<Long>>>? = null

        public var notContainedInStringProperties: Map<String, Pair<String, Set<String>>>? = null
        public var notContainedInDoubleProperties: Map<String, Pair<String, Set<Double>>>? = null
        public var notContainedInIntegerProperties: Map<String, Pair<String, Set<Int>>>? = null
        public var notContainedInLongProperties: Map<String, Pair<String, Set<Long>>>? = null

        public var anyContainedInStringProperties: Map<String, Pair<String, Set<String>>>? = null
        public var anyContainedInDoubleProperties: Map<String, Pair<String, Set<Double>>>? = null
        public var anyContainedInIntegerProperties: Map<String, Pair<String, Set<Int>>>? = null
        public var anyContainedInLongProperties: Map<String, Pair<String, Set<Long>>>? = null

        // Maps property names to a Pair of two strings; the setter's parameter note places the
        // regex pattern in the value.
        public var regexProperties: Map<String, Pair<String, String>>? = null

        public var containedInBoundingBoxProperties: Map<String, BoundingBox>? = null
        public var intersectBoundingBoxProperties: Map<String, BoundingBox>? = null

        // Null by default; the ordering flags below are documented as taking effect only when this
        // is set.
        public var orderingProperty: String? = null
        public var orderingDescending: Boolean = false
        public var orderingLowercase: Boolean = false

        // Leaves every field at its declared default; builder() in the companion object calls this
        // constructor.
        public constructor()

        // Loads every field from an existing query and is used by newBuilder(). The two ordering
        // flags are read from the is-prefixed query properties. Each line mirrors one line of the
        // query's init block in the opposite direction, so an option missing here would be lost on
        // newBuilder().build().
        public constructor(copy: SyncEngineObjectStoreQuery) {
            this.allowDeletedObjects = copy.allowDeletedObjects

            this.selectedStringProperties = copy.selectedStringProperties
            this.selectedDoubleProperties = copy.selectedDoubleProperties
            this.selectedIntegerProperties = copy.selectedIntegerProperties
            this.selectedLongProperties = copy.selectedLongProperties

            this.count = copy.count
            this.startIndex = copy.startIndex

            this.equalStringProperties = copy.equalStringProperties
            this.equalDoubleProperties = copy.equalDoubleProperties
            this.equalIntegerProperties = copy.equalIntegerProperties
            this.equalLongProperties = copy.equalLongProperties
            this.trueBooleanProperties = copy.trueBooleanProperties

            this.nullOrMissingProperties = copy.nullOrMissingProperties

            this.notEqualStringProperties = copy.notEqualStringProperties
            this.notEqualDoubleProperties = copy.notEqualDoubleProperties
            this.notEqualIntegerProperties = copy.notEqualIntegerProperties
            this.notEqualLongProperties = copy.notEqualLongProperties
            this.falseBooleanProperties = copy.falseBooleanProperties

            this.notNullOrMissingProperties = copy.notNullOrMissingProperties

            this.anyOfStringProperties = copy.anyOfStringProperties
            this.anyOfDoubleProperties = copy.anyOfDoubleProperties
            this.anyOfIntegerProperties = copy.anyOfIntegerProperties
            this.anyOfLongProperties = copy.anyOfLongProperties

            this.noneOfStringProperties = copy.noneOfStringProperties
            this.noneOfDoubleProperties = copy.noneOfDoubleProperties
            this.noneOfIntegerProperties = copy.noneOfIntegerProperties
            this.noneOfLongProperties = copy.noneOfLongProperties

            this.greaterThanDoubleProperties = copy.greaterThanDoubleProperties
            this.greaterThanIntegerProperties = copy.greaterThanIntegerProperties
            this.greaterThanLongProperties = copy.greaterThanLongProperties

            this.lessThanDoubleProperties = copy.lessThanDoubleProperties
            this.lessThanIntegerProperties = copy.lessThanIntegerProperties
            this.lessThanLongProperties = copy.lessThanLongProperties

            this.containedInStringProperties = copy.containedInStringProperties
            this.containedInDoubleProperties = copy.containedInDoubleProperties
            this.containedInIntegerProperties = copy.containedInIntegerProperties
            this.containedInLongProperties = copy.containedInLongProperties

            this.notContainedInStringProperties = copy.notContainedInStringProperties
            this.notContainedInDoubleProperties = copy.notContainedInDoubleProperties
            this.notContainedInIntegerProperties = copy.notContainedInIntegerProperties
            this.notContainedInLongProperties = copy.notContainedInLongProperties

            this.anyContainedInStringProperties = copy.anyContainedInStringProperties
            this.anyContainedInDoubleProperties = copy.anyContainedInDoubleProperties
            this.anyContainedInIntegerProperties = copy.anyContainedInIntegerProperties
            this.anyContainedInLongProperties = copy.anyContainedInLongProperties

            this.regexProperties = copy.regexProperties

            this.containedInBoundingBoxProperties = copy.containedInBoundingBoxProperties
            this.intersectBoundingBoxProperties = copy.intersectBoundingBoxProperties

            this.orderingProperty = copy.orderingProperty
            this.orderingDescending = copy.isOrderingDescending
            this.orderingLowercase = copy.isOrderingLowercase
        }

        /**
         * If a [orderingProperty] is set, this boolean changes the order from ascending to descending.
         */
        public fun orderingDescending(orderingDescending: Boolean): Builder =
            apply { this.orderingDescending = orderingDescending }

        /**
         * If a [orderingProperty] is set, this boolean changes the sorting from
         * case-sensitive to case-insensitive.
         */
        public fun orderingLowercase(orderingLowercase: Boolean): Builder =
            apply { this.orderingLowercase = orderingLowercase }

        /**
         * Sets the property by which the results are ordered.
         */
        public fun orderingProperty(orderingProperty: String?): Builder =
            apply { this.orderingProperty = orderingProperty }

        /**
         * If not called or set to false, deleted objects will be ignored.
         */
        public fun allowDeletedObjects(allowDeletedObjects: Boolean): Builder =
            apply { this.allowDeletedObjects = allowDeletedObjects }

        // Each fluent setter assigns one field inside apply and returns this same Builder, so
        // calls can be chained in any order. The last call for a field wins, and passing null
        // clears the field back to its default.
        public fun selectedStringProperties(
            selectedStringProperties: Set<String>?
        ): Builder = apply { this.selectedStringProperties = selectedStringProperties }

        public fun selectedDoubleProperties(
            selectedDoubleProperties: Set<String>?
        ): Builder = apply { this.selectedDoubleProperties = selectedDoubleProperties }

        public fun selectedIntegerProperties(
            selectedIntegerProperties: Set<String>?
        ): Builder = apply { this.selectedIntegerProperties = selectedIntegerProperties }

        public fun selectedLongProperties(
            selectedLongProperties: Set<String>?
        ): Builder = apply { this.selectedLongProperties = selectedLongProperties }

        // Stores the value without checks, so count(0) or any negative number is kept as given.
        public fun count(count: Int): Builder =
            apply { this.count = count }

        // Like count(), no bound is applied here, so startIndex(-5) is stored as -5.
        public fun startIndex(startIndex: Int): Builder =
            apply { this.startIndex = startIndex }

        // For example, equalStringProperties(mapOf("type" to "a")) makes the built query's
        // equalStringProperties that same map instance, since the value is stored by reference.
        public fun equalStringProperties(
            equalStringProperties: Map<String, String>?
        ): Builder = apply { this.equalStringProperties = equalStringProperties }

        public fun equalDoubleProperties(
            equalDoubleProperties: Map<String, Double>?
        ): Builder = apply { this.equalDoubleProperties = equalDoubleProperties }

        public fun equalIntegerProperties(
            equalIntegerProperties: Map<String, Int>?
        ): Builder = apply { this.equalIntegerProperties = equalIntegerProperties }

        public fun equalLongProperties(
            equalLongProperties: Map<String, Long>?
        ): Builder = apply { this.equalLongProperties = equalLongProperties }

        public fun trueBooleanProperties(
            trueBooleanProperties: Set<String>?
        ): Builder = apply { this.trueBooleanProperties = trueBooleanProperties }

        public fun nullOrMissingProperties(
            nullOrMissingProperties: Set<String>?
        ): Builder = apply { this.nullOrMissingProperties = nullOrMissingProperties }

        public fun notEqualStringProperties(
            notEqualStringProperties: Map<String, String>?
        ): Builder = apply { this.notEqualStringProperties = notEqualStringProperties }

        public fun notEqualDoubleProperties(
            notEqualDoubleProperties: Map<String, Double>?
        ): Builder = apply { this.notEqualDoubleProperties = notEqualDoubleProperties }

        public fun notEqualIntegerProperties(
            notEqualIntegerProperties: Map<String, Int>?
        ): Builder = apply { this.notEqualIntegerProperties = notEqualIntegerProperties }

        public fun notEqualLongProperties(
            notEqualLongProperties: Map<String, Long>?
        ): Builder = apply { this.notEqualLongProperties = notEqualLongProperties }

        public fun falseBooleanProperties(
            falseBooleanProperties: Set<String>?
        ): Builder = apply { this.falseBooleanProperties = falseBooleanProperties }

        public fun notNullOrMissingProperties(
            notNullOrMissingProperties: Set<String>?
        ): Builder = apply { this.notNullOrMissingProperties = notNullOrMissingProperties }

        public fun anyOfStringProperties(
            anyOfStringProperties: Map<String, Set<String>>?
        ): Builder = apply { this.anyOfStringProperties = anyOfStringProperties }

        public fun anyOfDoubleProperties(
            anyOfDoubleProperties: Map<String, Set<Double>>?
        ): Builder = apply { this.anyOfDoubleProperties = anyOfDoubleProperties }

        public fun anyOfIntegerProperties(
            anyOfIntegerProperties: Map<String, Set<Int>>?
        ): Builder = apply { this.anyOfIntegerProperties = anyOfIntegerProperties }

        public fun anyOfLongProperties(
            anyOfLongProperties: Map<String, Set<Long>>?
        ): Builder = apply { this.anyOfLongProperties = anyOfLongProperties }

        public fun noneOfStringProperties(
            noneOfStringProperties: Map<String, Set<String>>?
        ): Builder = apply { this.noneOfStringProperties = noneOfStringProperties }

        public fun noneOfDoubleProperties(
            noneOfDoubleProperties: Map<String, Set<Double>>?
        ): Builder = apply { this.noneOfDoubleProperties = noneOfDoubleProperties }

        public fun noneOfIntegerProperties(
            noneOfIntegerProperties: Map<String, Set<Int>>?
        ): Builder = apply { this.noneOfIntegerProperties = noneOfIntegerProperties }

        public fun noneOfLongProperties(
            noneOfLongProperties: Map<String, Set<Long>>?
        ): Builder = apply { this.noneOfLongProperties = noneOfLongProperties }

        public fun greaterThanDoubleProperties(
            greaterThanDoubleProperties: Map<String, Double>?
        ): Builder = apply { this.greaterThanDoubleProperties = greaterThanDoubleProperties }

        public fun greaterThanIntegerProperties(
            greaterThanIntegerProperties: Map<String, Int>?
        ): Builder = apply { this.greaterThanIntegerProperties = greaterThanIntegerProperties }

        public fun greaterThanLongProperties(
            greaterThanLongProperties: Map<String, Long>?
        ): Builder = apply { this.greaterThanLongProperties = greaterThanLongProperties }

        public fun lessThanDoubleProperties(
            lessThanDoubleProperties: Map<String, Double>?
        ): Builder = apply { this.lessThanDoubleProperties = lessThanDoubleProperties }

        public fun lessThanIntegerProperties(
            lessThanIntegerProperties: Map<String, Int>?
        ): Builder = apply { this.lessThanIntegerProperties = lessThanIntegerProperties }

        public fun lessThanLongProperties(
            lessThanLongProperties: Map<String, Long>?
        ): Builder = apply { this.lessThanLongProperties = lessThanLongProperties }

        public fun containedInStringProperties(
            containedInStringProperties: Map<String, Pair<String, Set<String>>>?
        ): Builder = apply { this.containedInStringProperties = containedInStringProperties }

        public fun containedInDoubleProperties(
            containedInDoubleProperties: Map<String, Pair<String, Set<Double>>>?
        ): Builder = apply { this.containedInDoubleProperties = containedInDoubleProperties }

        public fun containedInIntegerProperties(
            containedInIntegerProperties: Map<String, Pair<String, Set<Int>>>?
        ): Builder = apply { this.containedInIntegerProperties = containedInIntegerProperties }

        public fun containedInLongProperties(
            containedInLongProperties: Map<String, Pair<String, Set<Long>>>?
        ): Builder = apply { this.containedInLongProperties = containedInLongProperties }

        public fun notContainedInStringProperties(
            notContainedInStringProperties: Map<String, Pair<String, Set<String>>>?
        ): Builder = apply {
            // Uses a block body, but behaves like the single-expression setters: one assignment,
            // then the builder itself is returned.
            this.notContainedInStringProperties = notContainedInStringProperties
        }

        public fun notContainedInDoubleProperties(
            notContainedInDoubleProperties: Map<String, Pair<String, Set<Double>>>?
        ): Builder = apply {
            this.notContainedInDoubleProperties = notContainedInDoubleProperties
        }

        public fun notContainedInIntegerProperties(
            notContainedInIntegerProperties: Map<String, Pair<String, Set<Int>>>?
        ): Builder = apply {
            this.notContainedInIntegerProperties = notContainedInIntegerProperties
        }

        public fun notContainedInLongProperties(
            notContainedInLongProperties: Map<String, Pair<String, Set<Long>>>?
        ): Builder = apply {
            this.notContainedInLongProperties = notContainedInLongProperties
        }

        public fun anyContainedInStringProperties(
            anyContainedInStringProperties: Map<String, Pair<String, Set<String>>>?
        ): Builder = apply {
            this.anyContainedInStringProperties = anyContainedInStringProperties
        }

        public fun anyContainedInDoubleProperties(
            anyContainedInDoubleProperties: Map<String, Pair<String, Set<Double>>>?
        ): Builder = apply {
            this.anyContainedInDoubleProperties = anyContainedInDoubleProperties
        }

        public fun anyContainedInIntegerProperties(
            anyContainedInIntegerProperties: Map<String, Pair<String, Set<Int>>>?
        ): Builder = apply {
            this.anyContainedInIntegerProperties = anyContainedInIntegerProperties
        }

        public fun anyContainedInLongProperties(
            anyContainedInLongProperties: Map<String, Pair<String, Set<Long>>>?
        ): Builder = apply {
            this.anyContainedInLongProperties = anyContainedInLongProperties
        }

        // The whole map is stored as given. This class neither compiles nor validates the pattern,
        // so a malformed regex is not caught at build().
        public fun regexProperties(
            regexProperties: Map<String, Pair<String, String>>? // key with the regex pattern as part of the value
        ): Builder = apply { this.regexProperties = regexProperties }

        // BoundingBox values are stored by reference without any check, the same as every other
        // filter map.
        public fun containedInBoundingBoxProperties(
            containedInBoundingBoxProperties: Map<String, BoundingBox>?
        ): Builder = apply { this.containedInBoundingBoxProperties = containedInBoundingBoxProperties }

        public fun intersectBoundingBoxProperties(
            intersectBoundingBoxProperties: Map<String, BoundingBox>?
        ): Builder = apply {
            this.intersectBoundingBoxProperties = intersectBoundingBoxProperties
        }

        // Hands this builder to the private constructor, which is the only path to a new query.
        // Each query therefore reflects the builder's fields at the moment build() ran, and later
        // reassigning a builder var does not reach queries already built.
        public fun build(): SyncEngineObjectStoreQuery {
            return SyncEngineObjectStoreQuery(this)
        }
    }

    public companion object {

        @JvmStatic
        public fun builder(): Builder = Builder()
    }
}
