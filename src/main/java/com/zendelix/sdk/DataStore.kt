/*
 * Declares a string key/value store whose entries may be scoped by an optional module name.
 */
package com.zendelix.sdk

interface DataStore {

    fun clear()

    fun clear(moduleName: String?)

    fun getValue(moduleName: String?, key: String): String?

    fun setValue(moduleName: String?, key: String, value: String?)

    fun setValues(moduleName: String?, keyValuePairs: Map<String, String?>)

    companion object {

        // Example: module "weather" and key "city" give "weather.city"; a null module leaves
        // "city" unchanged.
        internal fun makeKey(moduleName: String?, key: String): String =
            if (moduleName != null) "$moduleName.$key" else key
    }
}
