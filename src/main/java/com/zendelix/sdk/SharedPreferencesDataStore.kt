/*
 * Implements DataStore on SharedPreferences given directly or supplied by a lambda, storing every
 * value as a string under a key built by DataStore.makeKey from module name and key. If no
 * preferences are available, writes and clears do nothing and reads return null. Every write goes
 * through an editor committed with apply.
 */
package com.zendelix.sdk

import android.content.SharedPreferences

/**
 * A persistent [DataStore] that stores data in [android.content.SharedPreferences].
 */
class SharedPreferencesDataStore private constructor() : DataStore {

    private var preferences: SharedPreferences? = null

    private var lazyPreferences: (() -> SharedPreferences?)? = null

    /**
     * The lambda is used only when no direct instance is set, and it is invoked again on every
     * access because its result is not stored.
     */
    private val sharedPreferences: SharedPreferences?
        get() = preferences ?: lazyPreferences?.invoke()

    /**
     * Convenience constructor if the [SharedPreferences] instance should be created lazy.
     */
    constructor(lazyPreferences: () -> SharedPreferences?) : this() {
        this.preferences = null
        this.lazyPreferences = lazyPreferences
    }

    constructor(preferences: SharedPreferences) : this() {
        this.preferences = preferences
    }

    override fun clear() {
        val editor = sharedPreferences?.edit()
        editor?.clear()?.apply()
    }

    /**
     * Any exception from the read, such as a non-string stored under the key, is printed and
     * reported as null.
     */
    override fun getValue(moduleName: String?, key: String): String? {
        return try {
            sharedPreferences?.getString(DataStore.makeKey(moduleName, key), null)
        } catch (ex: Exception) {
            ex.printStackTrace()
            null
        }
    }

    override fun setValue(moduleName: String?, key: String, value: String?) {
        if (value == null) {
            // Remove null values
            val editor = sharedPreferences?.edit()
            editor?.remove(DataStore.makeKey(moduleName, key))?.apply()
        } else {
            val editor = sharedPreferences?.edit()
            editor?.putString(DataStore.makeKey(moduleName, key), value)?.apply()
        }
    }

    /**
     * All changes go into one editor and one apply; a null value removes its key.
     */
    override fun setValues(moduleName: String?, keyValuePairs: Map<String, String?>) {
        val editor = sharedPreferences?.edit()
        keyValuePairs.forEach {
            val key = DataStore.makeKey(moduleName, it.key)
            if (it.value == null) {
                editor?.remove(key)
            } else {
                editor?.putString(key, it.value)
            }
        }
        editor?.apply()
    }

    /**
     * A null module clears everything; otherwise it removes every stored key that contains
     * makeKey(moduleName, "") anywhere in it.
     */
    override fun clear(moduleName: String?) {
        if (moduleName == null) {
            clear()
        } else {
            val editor = sharedPreferences?.edit()

            val keys = sharedPreferences?.all?.keys?.filter {
                it.contains(DataStore.makeKey(moduleName, ""))
            }
            keys?.forEach { editor?.remove(it) }

            editor?.apply()
        }
    }
}
