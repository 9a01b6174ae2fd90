/*
 * Keeps string values in a process-wide map held by the companion object, so every instance with
 * the same name sees the same entries. Keys come from DataStore.makeKey, and a null value removes
 * the entry.
 */
package com.zendelix.sdk

internal class MemoryDataStore(private val name: String) : DataStore {

    companion object {
        private val store = mutableMapOf<String, MutableMap<String, String>>()
    }

    private fun map(): MutableMap<String, String> {
        return store.getOrPut(name) { mutableMapOf() }
    }

    override fun clear() {
        map().clear()
    }

    override fun getValue(moduleName: String?, key: String): String? {
        return map()[DataStore.makeKey(moduleName, key)]
    }

    override fun setValue(moduleName: String?, key: String, value: String?) {
        val key = DataStore.makeKey(moduleName, key)
        val map = map()
        if (value == null) {
            map.remove(key)
        } else {
            map[key] = value
        }
    }

    override fun setValues(moduleName: String?, keyValuePairs: Map<String, String?>) {
        for ((k, v) in keyValuePairs) {
            setValue(moduleName, k, v)
        }
    }

    override fun clear(moduleName: String?) {
        if (moduleName == null) {
            clear()
        } else {
            val map = map()
            // The keys are copied first because removing from the map while iterating its live key
            // set would throw ConcurrentModificationException.
            val keys = map.keys.toMutableList()
            for (key in keys) {
                // Keys are matched by the prefix that makeKey builds for this module with an empty
                // key.
                if (key.startsWith(DataStore.makeKey(moduleName, ""))) {
                    map.remove(key)
                }
            }
        }
    }

}
