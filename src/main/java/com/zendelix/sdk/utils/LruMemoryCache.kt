/*
 * Holds up to maxSize entries in memory and evicts the least recently used first. Every entry
 * counts as size 1, so size equals the entry count. put changes the map and size under the lock,
 * then trims outside it.
 */
package com.zendelix.sdk.utils

/**
 * LRU cache backed by an access-ordered [LinkedHashMap].
 */
class LruMemoryCache<K, V> constructor(private val maxSize: Int) {

    /**
     * Passing true makes the map access-ordered, so each get or put moves the key to the end and
     * the iterator's first entry is always the least recently used one.
     */
    private val map: LinkedHashMap<K, V> = LinkedHashMap(0, 0.75f, true)

    @Synchronized
    fun maxSize(): Int {
        return maxSize
    }

    private var size: Int = 0

    @Synchronized
    fun size(): Int {
        return size
    }

    operator fun get(key: K): V? = synchronized(this) {
        map[key]
    }

    fun put(key: K, value: V): V? {
        return synchronized(this) {
            // The new value is counted before the put and any replaced value is subtracted after
            // it, so overwriting a key leaves size unchanged: 3 becomes 4, then 3 again.
            size += safeSizeOf(key, value)

            val previous = map.put(key, value)
            if (previous != null) {
                size -= safeSizeOf(key, previous)
            }

            previous
        }.also { trimToSize(maxSize) }
    }

    operator fun set(key: K, value: V): V? {
        return put(key, value)
    }

    fun trimToSize(maxSize: Int) {
        while (true) {
            synchronized(this) {
                // Throws if size has gone negative or is non-zero while the map is empty, meaning
                // the per-entry sizes were not added and subtracted in step.
                check(!(size < 0 || map.isEmpty() && size != 0)) {
                    (javaClass.name
                            + ".sizeOf() is reporting inconsistent results!")
                }
                if (size <= maxSize || map.isEmpty()) {
                    return
                }
                // The head of the access-ordered map is the eldest entry; removing it and
                // subtracting its size repeats until size fits.
                val entry = map.entries.iterator().next()
                val key = entry.key
                val value = entry.value
                map.remove(key)
                size -= safeSizeOf(key, value)
            }
        }
    }

    fun remove(key: K): V? {
        return synchronized(this) {
            val previous = map.remove(key)
            if (previous != null) {
                size -= safeSizeOf(key, previous)
            }
            previous
        }
    }

    private fun sizeOf(key: K, value: V): Int {
        return 1
    }

    private fun safeSizeOf(key: K, value: V): Int {
        val result = sizeOf(key, value)
        check(result >= 0) { "Negative size: $key=$value" }
        return result
    }

    /**
     * @return a Map for all cached elements at the time this method is
     * invoked.
     */
    @Synchronized
    fun snapshot(): Map<K, V> {
        return LinkedHashMap(map)
    }

    fun evictAll() {
        // size is never below 0, so a limit of -1 is never met and eviction continues until the
        // map is empty.
        trimToSize(-1) // -1 will evict 0-sized elements
    }

    init {
        require(maxSize > 0) { "maxSize <= 0" }
    }
}
