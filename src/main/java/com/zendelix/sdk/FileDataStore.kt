/*
 * Stores string values as fields of one JSON object in a file, using DataStore.makeKey to combine
 * module name and key. Each read or write reparses the whole file through node(), changes the tree
 * and writes all of it back with the shared mapper. Writes happen only when the file can be read
 * and written, and IOExceptions are printed rather than thrown.
 */
package com.zendelix.sdk

import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.api.ObjectMappers
import java.io.File
import java.io.IOException

internal abstract class FileDataStore(private val file: File) : DataStore {

    private fun node(): ObjectNode {
        // A file that cannot be parsed, or whose root is not a JSON object so the cast fails, is
        // deleted and treated as empty.
        return try {
            ObjectMappers.getSharedMapper().readTree(file) as ObjectNode
        } catch (e: Exception) {
            e.printStackTrace()
            file.delete()
            ObjectMappers.getSharedMapper().createObjectNode()
        }
    }

    override fun clear() {
        if (file.canRead() && file.canWrite()) {
            file.delete()
        }
    }

    override fun getValue(moduleName: String?, key: String): String? {
        return node().get(DataStore.makeKey(moduleName, key))?.asText(null)
    }

    override fun setValue(moduleName: String?, key: String, value: String?) {
        if (file.canRead() && file.canWrite()) {
            try {
                ObjectMappers.getSharedMapper().writeValue(
                    file, node()
                        .put(DataStore.makeKey(moduleName, key), value)
                )
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    override fun setValues(moduleName: String?, keyValuePairs: Map<String, String?>) {
        if (file.canRead() && file.canWrite()) {
            try {
                val node = node()
                for ((k, v) in keyValuePairs) {
                    val key = DataStore.makeKey(moduleName, k)
                    // A null value removes the key instead of storing it.
                    v?.let { node.put(key, it) } ?: node.remove(key)
                }
                ObjectMappers.getSharedMapper().writeValue(file, node)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    override fun clear(moduleName: String?) {
        if (moduleName == null) {
            clear()
        } else {
            val node = node()
            // The matching names are copied to a list first, because removing fields while
            // iterating fieldNames() would change the object under the live iterator.
            node.fieldNames().asSequence()
                .filter { it.startsWith(DataStore.makeKey(moduleName, "")) }
                .toList()
                .forEach { node.remove(it) }
            if (file.canRead() && file.canWrite()) {
                try {
                    ObjectMappers.getSharedMapper().writeValue(file, node)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }

}
