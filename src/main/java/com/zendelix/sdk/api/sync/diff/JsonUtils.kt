/*
 * Edits a Jackson ObjectNode in place at a path of object keys, with one helper per patch
 * operation. Each method walks the path recursively, consuming one key per level, and acts on the
 * last key's field; an empty path does nothing. Setting and adding create or overwrite
 * intermediate objects. Deleting, removing and the id-array edits stop silently when an
 * intermediate object or the target array is absent. Id-array helpers match array elements by the
 * text of their id field.
 */
package com.zendelix.sdk.api.sync.diff

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import kotlin.jvm.JvmStatic

internal object JsonUtils {
    @JvmStatic
    fun addValue(json: ObjectNode, value: JsonNode?, path: List<String?>) {
        if (value == null) return
        if (path.size == 1) {
            val subkey = path.first()
            var subObject: JsonNode = json.path(subkey)
            // The last key must hold an array; any other value there, or none, is replaced by a
            // new empty array before the value is appended.
            if (!subObject.isArray) {
                json.remove(subkey)
                subObject = json.putArray(subkey)
            }
            (subObject as ArrayNode).add(value)
        } else if (path.size > 1) {
            val subkey = path.first()
            var subObject: JsonNode = json.path(subkey)
            // A non-object intermediate, including a scalar, is discarded and replaced by an empty
            // object so the path can continue.
            if (!subObject.isObject) {
                json.remove(subkey)
                subObject = json.putObject(subkey)
            }
            addValue(subObject as ObjectNode, value, path.subList(1, path.size))
        }
    }

    @JvmStatic
    fun deleteValue(json: ObjectNode, path: List<String?>) {
        if (path.size == 1) {
            json.remove(path.first())
        } else if (path.size > 1) {
            val subObject = json.path(path.first())
            // A missing or non-object intermediate means there is nothing to delete.
            if (!subObject.isObject) return
            deleteValue((subObject as ObjectNode), path.subList(1, path.size))
        }
    }

    /**
     * Collects every index whose element equals other, largest first. Example: [x, y, x] with x
     * gives [2, 0], and removing index 2 then 0 leaves [y]. Ascending order would shift the second
     * x to index 1 before its removal.
     */
    private fun findIndicesOfItems(array: ArrayNode, other: JsonNode?): List<Int> {
        val retVal = mutableListOf<Int>()
        for (i in 0 until array.size()) {
            val item = array[i]
            if (other != null && other == item || other == null && item == null) {
                retVal.add(i)
            }
        }
        retVal.sortDescending() // Delete from the end; starting from the start messes up the order
        return retVal
    }

    @JvmStatic
    fun removeValue(json: ObjectNode, value: JsonNode?, path: List<String?>) {
        if (value == null) return
        if (path.size == 1) {
            val subObject = json.path(path.first())
            if (!subObject.isArray) return

            val array = subObject as ArrayNode
            val indices: List<Int> = findIndicesOfItems(array, value)
            // Removes every equal occurrence, not just the first.
            for (index in indices) {
                array.remove(index)
            }
        } else if (path.size > 1) {
            val subObject = json.path(path.first())
            if (subObject.isObject) {
                removeValue((subObject as ObjectNode), value, path.subList(1, path.size))
            }
        }
    }

    @JvmStatic
    fun setValue(json: ObjectNode, value: JsonNode?, path: List<String?>) {
        if (path.size == 1) {
            json.set<JsonNode>(path.first(), value)
        } else if (path.size > 1) {
            val subkey = path.first()
            var subObject: JsonNode = json.path(subkey)
            if (!subObject.isObject) {
                json.remove(subkey)
                subObject = json.putObject(subkey)
            }
            setValue(subObject as ObjectNode, value, path.subList(1, path.size))
        }
    }

    fun deleteIdArrayValue(json: ObjectNode, value: JsonNode?, path: List<String>) {
        // value must be an object carrying an id field, which names the element to delete.
        if (path.isEmpty() || value == null || !value.isObject || value.path("id").isMissingNode) return

        if (path.size == 1) {
            // ids is only checked for emptiness; matching below uses value's id field alone.
            val ids = mutableListOf<String>()
            for (node in value) {
                node.asText(null)?.let {
                    ids.add(it)
                }
            }
            if (ids.isEmpty()) return

            val subKey = path.first()
            val array = json.path(subKey)
            if (!array.isArray) return

            // Keeps every element whose id text differs, so all elements sharing that id are
            // dropped; the field is then rebuilt from the filtered list.
            val newArray = array.filter { value.path("id").asText() != it.path("id").asText() }
            json.remove(subKey)
            val mutableArray = json.putArray(subKey)
            mutableArray.addAll(newArray)
        } else if (path.size > 1) {
            val subObject = json.path(path.first())
            if (subObject.isObject) {
                deleteIdArrayValue(subObject as ObjectNode, value, path.subList(1, path.size))
            }
        }
    }

    fun setIdArrayOrder(json: ObjectNode, value: JsonNode?, path: List<String>) {
        // value is an array of ids giving the wanted order.
        if (path.isEmpty() || value == null || !value.isArray) return

        if (path.size == 1) {
            val ids = mutableListOf<String>()
            for (node in value) {
                node.asText(null)?.let {
                    ids.add(it)
                }
            }
            if (ids.isEmpty()) return

            val subKey = path.first()
            val array = json.path(subKey)
            // Elements whose id is not listed get array.size(), which is past any listed index.
            // sortedWith is stable, so they keep their relative order at the end. Example: ids [b,
            // a] on [{id:a},{id:c},{id:b}] gives [{id:b},{id:a},{id:c}].
            if (!array.isArray) return

            // Items whose id is not listed go to the end
            val sortedArray = array.sortedWith { lhs: JsonNode, rhs: JsonNode ->
                val lhsIndex = ids.indexOf(lhs.path("id").asText()).let { if (it == -1) array.size() else it }
                val rhsIndex = ids.indexOf(rhs.path("id").asText()).let { if (it == -1) array.size() else it }
                lhsIndex.compareTo(rhsIndex)
            }

            json.remove(subKey)
            val newArray = json.putArray(subKey)
            newArray.addAll(sortedArray)
        } else if (path.size > 1) {
            val subObject = json.path(path.first())
            if (subObject.isObject) {
                setIdArrayOrder(subObject as ObjectNode, value, path.subList(1, path.size))
            }
        }
    }

    fun setIdArrayValue(json: ObjectNode, value: JsonNode?, path: List<String>) {
        if (path.isEmpty() || value == null || !value.isObject || value.path("id").isMissingNode) return

        if (path.size == 1) {
            val ids = mutableListOf<String>()
            for (node in value) {
                node.asText(null)?.let {
                    ids.add(it)
                }
            }
            if (ids.isEmpty()) return

            val subKey = path.first()
            val array = json.path(subKey)
            if (!array.isArray) return

            var hasReplaced = false
            // Every element with value's id is replaced by value; if none matched, value is
            // appended, so this acts as an upsert.
            val newArray = array.map {
                if (value.path("id").asText() == it.path("id").asText()) {
                    hasReplaced = true
                    value
                } else {
                    it
                }
            }.toMutableList()
            if (!hasReplaced) {
                newArray.add(value)
            }

            json.remove(subKey)
            val mutableArray = json.putArray(subKey)
            mutableArray.addAll(newArray)
        } else if (path.size > 1) {
            val subObject = json.path(path.first())
            if (subObject.isObject) {
                setIdArrayValue(subObject as ObjectNode, value, path.subList(1, path.size))
            }
        }
    }
}
