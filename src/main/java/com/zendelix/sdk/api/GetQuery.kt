package com.zendelix.sdk.api

import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.UriBuilder
import java.util.Locale

/**
 * A common base class for GET request queries. Derived queries should be implemented using the provided builder class.
 *
 * <pre>`
 * class MyQuery private constructor(builder: MyQueryBuilder) : GetQuery(builder) {
 *
 *     class MyQueryBuilder private constructor() : GetQueryBuilder<MyQueryBuilder, MyQuery>() {
 *
 *         constructor(other: MyQuery) : this() { fillFrom(other) }
 *
 *         fun setLanguage(language: String) = set("language", language)
 *
 *         override fun self() = this
 *
 *         override fun build() = MyQuery(this)
 *     }
 *
 *     override fun newBuilder(): MyQueryBuilder {
 *         return MyQueryBuilder(this)
 *     }
 * }
`</pre> *
 */
public abstract class GetQuery public constructor(
    builder: GetQueryBuilder<*, out GetQuery>,
) {

    /**
     * Copied so later changes to the builder never reach a built query; the getters below hand out
     * copies for the same reason.
     */
    private val _parameters: Map<String, String> = builder.parameters.toMutableMap()
    private val _removedParameters: Set<String> = builder.removedParameters.toMutableSet()

    /**
     * Returns a copy of all parameters of this query.
     */
    public val parameters: Map<String, String>
        get() = _parameters.toMutableMap()

    /**
     * Returns a copy of all removed parameter names (keys) of this query.
     */
    public val removedParameters: Set<String>
        get() = _removedParameters.toMutableSet()

    /**
     * Create a new builder instance that copies all of this query's parameters.
     */
    public abstract fun newBuilder(): GetQueryBuilder<*, out GetQuery>

    /**
     * Add all set parameters to the provided [UriBuilder] instance.
     */
    public fun appendAsParams(uriBuilder: UriBuilder): UriBuilder {
        // Entries are appended in map order; a value is passed as stored, with commas and range
        // dots unchanged.
        _parameters.entries.forEach { (key, value) ->
            uriBuilder.appendQueryParameter(key, value)
        }
        return uriBuilder
    }

    /**
     * Returns a query string representation of this query.
     */
    public fun asQueryString(): String {
        return appendAsParams(UriBuilder()).createQuery()
    }

    /**
     * The parameter value as Boolean, or null if not found.
     */
    public fun getBoolean(key: String): Boolean? {
        // Strict parsing: only "true" or "false" give a value, so "1" or "TRUE" yield null.
        return getStringValue(key)?.toBooleanStrictOrNull()
    }

    /**
     * The parameter value as Double, or null if not found.
     */
    public fun getDoubleValue(key: String): Double? {
        return getStringValue(key)?.toDoubleOrNull()
    }

    /**
     * The parameter values as list of Double, or null if not found. Values are split by comma.
     */
    public fun getDoubleValues(key: String): List<Double>? {
        // Entries that fail to parse are dropped, so "1,x,3" gives [1.0, 3.0] and an all-invalid
        // value gives an empty list rather than null.
        return getStringValues(key)?.mapNotNull { it.toDoubleOrNull() }?.toMutableList()
    }

    /**
     * The parameter values as set of Double, or null if not found. Values are split by comma.
     */
    public fun getDoubleValuesSet(key: String): Set<Double>? {
        return getDoubleValues(key)?.toMutableSet()
    }

    /**
     * The parameter value as Integer, or null if not found.
     */
    public fun getIntValue(key: String): Int? {
        return getStringValue(key)?.toIntOrNull()
    }

    /**
     * The parameter values as list of Int, or null if not found. Values are split by comma.
     */
    public fun getIntValues(key: String): List<Int>? {
        return getStringValues(key)?.mapNotNull { it.toIntOrNull() }?.toMutableList()
    }

    /**
     * The parameter values as set of Int, or null if not found. Values are split by comma.
     */
    public fun getIntValuesSet(key: String): Set<Int>? {
        return getIntValues(key)?.toMutableSet()
    }

    /**
     * The parameter value as pair of associated strings, or null if not found. The value is split by two dots.
     */
    public fun getStringRange(key: String): Pair<String, String>? {
        // Reads the map directly; the two-argument getters and this one share the rule that an
        // absent key gives null.
        val value = _parameters[key] ?: return null

        // A value without ".." is not a range, so a plain "5" gives null.
        if (".." !in value) return null

        // Empty sides are kept, so "..7" gives ("", "7") and "3.." gives ("3", ""); an open
        // lower bound can be told apart from an open upper one.
        val values = value.split("\\.\\.".toRegex())

        // "3..7" gives ("3", "7"); "1..2..3" splits into three parts and gives null.
        return when (values.size) {
            1 -> values[0] to ""
            2 -> values[0] to values[1]
            else -> null
        }
    }

    /**
     * The parameter value as String, or null if not found.
     */
    public fun getStringValue(key: String): String? {
        return _parameters[key]
    }

    /**
     * The parameter values as list of String, or null if not found. Values are split by comma.
     */
    public fun getStringValues(key: String): List<String>? {
        // The split regex skips commas followed by a closing bracket before any opening one, so
        // "a,(b,c),d" yields ["a", "(b,c)", "d"].
        return _parameters[key]?.split(REGEX_SPLIT_MULTI_VALUE_PARAM.toRegex())
            ?.filter { it.isNotEmpty() }
            ?.toMutableList()
    }

    /**
     * The parameter values as set of String, or null if not found. Values are split by comma.
     */
    public fun getStringValuesSet(key: String): Set<String>? {
        return getStringValues(key)?.toMutableSet()
    }

    /**
     * The parameter values as list of generic type V, or null if not found. Values are split by comma.
     */
    public fun <V : Any> getTypedValues(key: String, parser: (String) -> V?): List<V>? {
        val stringValues = _parameters[key]?.split(REGEX_SPLIT_MULTI_VALUE_PARAM.toRegex())?.filter { it.isNotEmpty() }

        return stringValues?.mapNotNull { parser(it) }?.toMutableList()
    }

    /**
     * The parameter values as set of generic type V, or null if not found. Values are split by comma.
     */
    public fun <V : Any> getTypedValuesSet(key: String, parser: (String) -> V?): Set<V>? {
        return getTypedValues(key, parser)?.toMutableSet()
    }

    /**
     * The parameter value as Double, or the fallback value if not found.
     */
    public fun getDoubleValue(key: String, fallbackValue: Double): Double {
        return getDoubleValue(key) ?: fallbackValue
    }

    /**
     * The parameter value as Integer, or the fallback value if not found.
     */
    public fun getIntValue(key: String, fallbackValue: Int): Int {
        return getIntValue(key) ?: fallbackValue
    }

    /**
     * T is the concrete builder type so that chained calls keep returning it through self().
     */
    public abstract class GetQueryBuilder<T : GetQueryBuilder<T, V>, V : GetQuery> public constructor() {

        public var parameters: MutableMap<String, String> = mutableMapOf()
        public var removedParameters: MutableSet<String> = mutableSetOf()

        public constructor(other: GetQuery) : this() {
            parameters = other._parameters.toMutableMap()
            removedParameters = other._removedParameters.toMutableSet()
        }

        public abstract fun build(): V

        public abstract fun self(): T

        public fun fillFrom(other: GetQuery?): T {
            // Removed names are replaced, not merged, while parameters below are merged into the
            // existing ones.
            removedParameters = other?._removedParameters?.toMutableSet() ?: mutableSetOf()

            return fillFrom(other?.parameters)
        }

        public fun fillFrom(parameters: Map<String, String>?): T {
            parameters?.let {
                this.parameters.putAll(it)
            }
            return self()
        }

        /**
         * Fill from query string part.
         */
        public fun fillFrom(queryString: String?): T {
            return fillFrom(UriBuilder.parseQuery(queryString))
        }

        public fun get(key: String): String? {
            return parameters[key]
        }

        public fun has(key: String): Boolean {
            return parameters.containsKey(key)
        }

        private fun add(key: String, value: String?): T {
            value?.let {
                parameters[key] = it
            }
            return self()
        }

        /**
         * Adds all (comma separated) values of the provided [value] string to this parameter values.
         *
         * Suppose this was called twice with key = "serverValue", value1 = "ab" and value2 = "cd" ->
         * now the server will get a request with the query parameter `serverValue=ab,cd`.
         */
        public fun addMultiValueParameterValue(key: String, value: String?): T {
            // A null value leaves the parameter unchanged.
            if (value == null) return self()

            // With no existing value the new one is stored as given, without splitting or removing
            // duplicates.
            if (!has(key)) return set(key, value)

            val parts = get(key)
                ?.split(REGEX_SPLIT_MULTI_VALUE_PARAM.toRegex())
                ?.filter { it.isNotEmpty() }
                ?.toMutableList()
                ?: mutableListOf()

            // Only the new parts are made unique; parts already stored, and parts also present in
            // both, can appear twice, e.g. "ab" plus "ab,cd" gives "ab,ab,cd".
            val valueParts = value.split(REGEX_SPLIT_MULTI_VALUE_PARAM.toRegex())
                .filter { it.isNotEmpty() }
                .toSet()

            // Writing back through set means a list that ends up empty removes the key.
            return if (valueParts.isNotEmpty() && parts.addAll(valueParts))
                set(key, parts)
            else
                self()
        }

        public fun addMultiValueParameterValue(key: String, value: Int?): T {
            return addMultiValueParameterValue(key, value?.toString())
        }

        public fun addMultiValueParameterValue(key: String, value: Double?): T {
            return addMultiValueParameterValue(key, value?.toString())
        }

        /**
         * Removes all (comma separated) values of the provided [value] string from this parameter values.
         *
         * Suppose the parameter with key = "serverValue" holds `ab,cd` and this is called with value = "cd" ->
         * now the server will get a request with the query parameter `serverValue=ab`.
         */
        public fun removeMultiValueParameterValue(key: String, value: String?): T {
            if (value == null || !has(key)) return self()

            val parts = get(key)
                ?.split(REGEX_SPLIT_MULTI_VALUE_PARAM.toRegex())
                ?.filter { it.isNotEmpty() }
                ?.toMutableList()
                ?: mutableListOf()

            val valueParts = value.split(REGEX_SPLIT_MULTI_VALUE_PARAM.toRegex())
                .filter { it.isNotEmpty() }
                .toSet()

            // removeAll drops every matching part, so removing the last part removes the whole
            // parameter and records its key as removed.
            return if (valueParts.isNotEmpty() && parts.removeAll(valueParts))
                set(key, parts)
            else
                self()
        }

        public fun removeMultiValueParameterValue(key: String, value: Int?): T {
            return removeMultiValueParameterValue(key, value?.toString())
        }

        public fun removeMultiValueParameterValue(key: String, value: Double?): T {
            return removeMultiValueParameterValue(key, value?.toString())
        }

        public fun remove(key: String): T {
            parameters.remove(key)
            // The key is recorded even if it was never set.
            removedParameters.add(key)
            return self()
        }

        public fun removeAll(keys: Set<String>): T {
            keys.forEach {
                remove(it)
            }
            return self()
        }

        public fun removeExcept(parameterKeys: Set<String>?): T {
            // Removes every current key not in the given set.
            return removeAll(CollectionUtils.subtraction(parameters.keys, parameterKeys))
        }

        public fun set(key: String, value: String?): T {
            // Null and empty strings both count as a removal, so a key cannot hold an empty value.
            return if (value.isNullOrEmpty()) remove(key) else add(key, value)
        }

        public fun set(key: String, value: Int?): T {
            return set(key, value?.toString())
        }

        public fun set(key: String, value: Double?): T {
            return set(key, value?.toString())
        }

        public fun set(key: String, value: Boolean?): T {
            return set(key, value?.toString())
        }

        public fun <K : Any?> set(key: String, values: Collection<K>?): T {
            // A null collection removes the key, and so does an empty one, because it joins to "".
            return set(key, values?.joinToString(separator = ","))
        }

        public fun set(key: String, min: String?, max: String?): T {
            // Either bound may be null and is written as an empty side, e.g. (null, "7") gives
            // "..7"; only both null removes the key.
            return if (min == null && max == null) {
                remove(key)
            } else {
                // Uses add, not set, because the formatted value is never empty.
                add(key, String.format(Locale.ENGLISH, "%s..%s", min ?: "", max ?: ""))
            }
        }

        public fun set(key: String, min: Int?, max: Int?): T {
            return set(key, min?.toString(), max?.toString())
        }

        public fun set(key: String, min: Double?, max: Double?): T {
            return set(key, min?.toString(), max?.toString())
        }

        public fun <K : Any?> set(key: String, values: Collection<K>?, converter: ((K) -> String)): T {
            return set(key, values?.joinToString(separator = ",") { converter(it) })
        }

        public fun removedParameters(parameters: Set<String>?): T {
            this.removedParameters = parameters?.toMutableSet() ?: mutableSetOf()
            return self()
        }
    }

    public companion object {

        /**
         * Matches a comma only when no closing bracket follows before an opening one, keeping
         * commas inside brackets together.
         */
        public const val REGEX_SPLIT_MULTI_VALUE_PARAM = ",(?![^(\\[]*[])])"
    }

}
