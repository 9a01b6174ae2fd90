/*
 * Merges JSON objects from a local copy, a common base and a server copy into one object, along
 * with the patches that produce it. threeWayMerge picks one copy outright when some inputs are
 * missing. With all three, it diffs base against each side into path-addressed SyncPatch lists and
 * hands both lists to resolveConflicts. That method sorts the patches by timestamp, drops
 * duplicates and lets the newer of two same-path non-array edits win. It then applies the
 * survivors through JsonUtils to a copy of base. Timestamps are plain strings, ordered by string
 * comparison everywhere here.
 */
package com.zendelix.sdk.api.sync.diff

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.utils.TimestampUtils
import kotlin.jvm.JvmStatic

@Suppress("MemberVisibilityCanBePrivate")
internal object JsonDiffTool {

    /**
     * Chooses by which inputs are non-null. Only the all-three case produces patches; every other
     * case returns one input's json and timestamp unchanged, or a new empty object stamped with
     * the current time.
     */
    @JvmStatic
    fun threeWayMerge(
        localJson: JsonWithTimestamp?,
        baseJson: JsonWithTimestamp?,
        serverJson: JsonWithTimestamp?,
        mergeStrategies: Map<String, MergeStrategy> = emptyMap()
    ): MergeResult<ObjectNode> {
        if (localJson == null && baseJson == null && serverJson == null) {
            // Nothing given, return an empty object
            return MergeResult(
                patches = emptyList(),
                json = ObjectMapper().createObjectNode(),
                timestamp = TimestampUtils.iso8601Timestamp(System.currentTimeMillis())
            )
        }

        if (localJson != null && baseJson == null && serverJson == null) {
            // Take the local data.
            return MergeResult(
                patches = emptyList(),
                json = localJson.json,
                timestamp = localJson.timestamp
            )
        }

        if (localJson == null && baseJson == null && serverJson != null) {
            // Keep the server data.
            return MergeResult(
                patches = emptyList(),
                json = serverJson.json,
                timestamp = serverJson.timestamp
            )
        }

        // String comparison decides: the server copy wins only when its timestamp sorts strictly
        // after local's, so equal timestamps keep local.
        if (localJson != null && baseJson == null && serverJson != null) {
            // We have local data and server data, but no base.
            // Take the newer one.
            return if (localJson.timestamp < serverJson.timestamp) {
                MergeResult(
                    patches = emptyList(),
                    json = serverJson.json,
                    timestamp = serverJson.timestamp
                )
            } else {
                MergeResult(
                    patches = emptyList(),
                    json = localJson.json,
                    timestamp = localJson.timestamp
                )
            }
        }

        if (localJson != null && baseJson != null && serverJson != null) {
            // We have all three, do a three way merge.
            val localPatches = diff(
                left = baseJson,
                right = localJson,
                mergeStrategies = mergeStrategies
            )
            val serverPatches = diff(
                left = baseJson,
                right = serverJson,
                mergeStrategies = mergeStrategies
            )

            if (localPatches.patches.isEmpty() && serverPatches.patches.isEmpty()) {
                // Nothing to do
                return MergeResult(
                    patches = emptyList(),
                    json = baseJson.json,
                    timestamp = baseJson.timestamp
                )
            }

            // Each diff timestamp is already the later of base and that side, so this picks the
            // latest of all three inputs; e.g. base t1, local t3, server t2 gives t3.
            val timestamp = if (localPatches.timestamp < serverPatches.timestamp) {
                serverPatches.timestamp
            } else {
                localPatches.timestamp
            }

            // resolveConflicts returns base.timestamp as the result timestamp, so the merged
            // timestamp travels in this wrapper.
            return resolveConflicts(
                base = JsonWithTimestamp(
                    json = baseJson.json,
                    timestamp = timestamp
                ),
                patchesLocal = localPatches.patches,
                patchesServer = serverPatches.patches
            )
        }

        // Reached with local and base set but no server data, and local wins. Past this point
        // local is null and base is set, with or without server data, and a new empty object is
        // returned.
        if (localJson != null) {
            // Fall back to the local data.
            return MergeResult(
                patches = emptyList(),
                json = localJson.json,
                timestamp = localJson.timestamp
            )
        }

        // Otherwise return an empty object
        return MergeResult(
            patches = emptyList(),
            json = ObjectMapper().createObjectNode(),
            timestamp = TimestampUtils.iso8601Timestamp(System.currentTimeMillis())
        )
    }

    /**
     * Sorts patches oldest first, collapses them per path and applies them in that order to a copy
     * of base. Example: local SET [a]=1 at t1 and server SET [a]=2 at t2 > t1 collapse to the
     * server patch, giving a=2. The returned patches are the surviving set.
     */
    @JvmStatic
    fun resolveConflicts(
        base: JsonWithTimestamp,
        patchesLocal: List<SyncPatch>,
        patchesServer: List<SyncPatch>
    ): MergeResult<ObjectNode> {
        val baseJson = base.json
        val baseTimestamp = base.timestamp
        // Deep copy so applying patches never modifies the caller's base object.
        val resolvedJson = baseJson.deepCopy()

        // Combine patches
        val allPatches = ArrayList<SyncPatch>().apply {
            // Local patches go in first, and the sort below is stable, so at equal timestamps a
            // local patch stays ahead of a server one and the server one counts as newer.
            addAll(patchesLocal)
            addAll(patchesServer)
        }
        val notConflicting: MutableList<SyncPatch> = mutableListOf()

        // Prepare by time
        allPatches.sortWith { p1, p2 ->
            p1.timestamp.compareTo(p2.timestamp)
        }

        // Check for conflicts & simple optimizations
        while (allPatches.isNotEmpty()) {
            var removedItem = allPatches.removeAt(0)

            while (true) {
                val sameValue = allPatches.firstOrNull { it.path == removedItem.path }
                if (sameValue != null) {
                    // One patch is enough
                    if (sameValue.patchOp == removedItem.patchOp &&
                        ((sameValue.value == null && removedItem.value == null) || (sameValue.value != null && sameValue.value == removedItem.value))
                    ) {
                        allPatches.remove(sameValue)
                        continue
                    }

                    // Array patches have no resolution, keep both
                    if (!(removedItem.patchOp == SyncPatch.PatchOp.ADD ||
                            removedItem.patchOp == SyncPatch.PatchOp.REMOVE ||
                            sameValue.patchOp == SyncPatch.PatchOp.ADD ||
                            sameValue.patchOp == SyncPatch.PatchOp.REMOVE ||
                            removedItem.patchOp == SyncPatch.PatchOp.SET_ID_ARRAY_VALUE ||
                            sameValue.patchOp == SyncPatch.PatchOp.SET_ID_ARRAY_VALUE ||
                            removedItem.patchOp == SyncPatch.PatchOp.DELETE_ID_ARRAY_VALUE ||
                            sameValue.patchOp == SyncPatch.PatchOp.DELETE_ID_ARRAY_VALUE)
                    ) {
                        // Conflict: the newer patch wins
                        allPatches.remove(sameValue)
                        // Neither patch is ADD, REMOVE or an id-array value edit, so the later one
                        // replaces the current one and is compared again; SET, DELETE and
                        // SET_ID_ARRAY_ORDER all resolve this way.
                        removedItem = sameValue
                        continue
                    }
                }

                // Reached when no later patch shares the path, or when one does but an array
                // operation is involved; in that case the later patch stays in allPatches and is
                // kept on its own turn.
                notConflicting.add(removedItem)
                break
            }
        }

        // Apply resolved patches
        for (patch in notConflicting) {
            when (patch.patchOp) {
                SyncPatch.PatchOp.SET -> JsonUtils.setValue(resolvedJson, patch.value, patch.path)
                SyncPatch.PatchOp.DELETE -> JsonUtils.deleteValue(resolvedJson, patch.path)
                SyncPatch.PatchOp.ADD -> JsonUtils.addValue(resolvedJson, patch.value, patch.path)
                SyncPatch.PatchOp.REMOVE -> JsonUtils.removeValue(
                    resolvedJson,
                    patch.value,
                    patch.path
                )
                SyncPatch.PatchOp.SET_ID_ARRAY_ORDER -> JsonUtils.setIdArrayOrder(
                    resolvedJson,
                    patch.value,
                    patch.path
                )
                SyncPatch.PatchOp.SET_ID_ARRAY_VALUE -> JsonUtils.setIdArrayValue(
                    resolvedJson,
                    patch.value,
                    patch.path
                )
                SyncPatch.PatchOp.DELETE_ID_ARRAY_VALUE -> JsonUtils.deleteIdArrayValue(
                    resolvedJson,
                    patch.value,
                    patch.path
                )
            }
        }

        return MergeResult(
            patches = notConflicting,
            json = resolvedJson,
            timestamp = baseTimestamp
        )
    }

    fun diff(
        left: JsonWithTimestamp,
        right: JsonWithTimestamp,
        mergeStrategies: Map<String, MergeStrategy>,
    ) = diff(
        left = left,
        right = right,
        path = mutableListOf(),
        mergeStrategies = mergeStrategies
    )

    /**
     * Walks one level of both objects. Keys only in left become DELETE patches and keys only in
     * right become SET patches. Equal values are copied, and differing values are recursed into or
     * handed to a MergeStrategy. Example: left {a:1,b:2} and right {b:2,d:3} give DELETE [a] and
     * SET [d]=3, with patched json {b:2,d:3}.
     */
    @Suppress("SameParameterValue")
    private fun diff(
        left: JsonWithTimestamp,
        right: JsonWithTimestamp,
        path: List<String>,
        mergeStrategies: Map<String, MergeStrategy>
    ): MergeResult<ObjectNode> {
        val mapper = ObjectMapper()
        val leftJson = left.json
        val leftTimestamp = left.timestamp
        val rightJson = right.json
        val rightTimestamp = right.timestamp
        val leftKeys = leftJson.fieldNames().asSequence().toHashSet() // Use HashSet as we want fast .remove
        val rightKeys = rightJson.fieldNames().asSequence().toHashSet() // Use HashSet as we want fast .remove
        val retval = mutableListOf<SyncPatch>()
        val patchedJson: ObjectNode = mapper.createObjectNode()

        // The result timestamp is the later of the two inputs, while patches built directly in
        // this method carry rightTimestamp.
        val timestamp = when {
            leftTimestamp < rightTimestamp -> rightTimestamp
            else -> leftTimestamp
        }

        // Merge left keys
        for (leftKey in leftKeys) {
            // remove left key from right copy
            rightKeys.remove(leftKey)
            val leftNode = leftJson.path(leftKey)
            val rightNode = rightJson.path(leftKey)

            if (rightNode.isMissingNode) {
                // removed
                retval.add(
                    SyncPatch(
                        patchOp = SyncPatch.PatchOp.DELETE,
                        path = path + leftKey,
                        value = null,
                        timestamp = rightTimestamp
                    )
                )
                // Don't add property to patched json
            } else if (leftNode == rightNode) {
                // equal, just add it
                patchedJson.set<JsonNode>(leftKey, leftNode)
            } else {
                // different, see if we have a strategy, or overwrite
                var mergeStrategy: MergeStrategy? = mergeStrategies[leftKey]
                // Strategies are looked up by the bare key, not the full path, so one entry
                // applies to that key name at every depth.
                if (mergeStrategy == null) {
                    // Nested objects with no strategy are diffed field by field, extending the
                    // path, so their patches target individual leaves rather than the whole
                    // object.
                    if (leftNode.isObject && rightNode.isObject) {
                        // recursive
                        val mergeResult = diff(
                            left = JsonWithTimestamp(
                                json = leftNode as ObjectNode,
                                timestamp = leftTimestamp
                            ),
                            right = JsonWithTimestamp(
                                json = rightNode as ObjectNode,
                                timestamp = rightTimestamp
                            ),
                            path = (path + leftKey),
                            mergeStrategies = mergeStrategies
                        )
                        retval.addAll(mergeResult.patches)
                        patchedJson.set<JsonNode>(leftKey, mergeResult.json)
                        continue
                    } else {
                        // Any other difference, such as a changed scalar, an array or a type
                        // change, falls back to TAKE_NEWEST.
                        mergeStrategy = MergeStrategy.TAKE_NEWEST
                    }
                }

                // The strategy gets the parent path and the key separately; a null result adds no
                // patch and leaves the key out of patchedJson.
                mergeStrategy.merge(
                    path = path,
                    key = leftKey,
                    leftNode,
                    leftTimestamp = leftTimestamp,
                    rightNode,
                    rightTimestamp = rightTimestamp
                )?.let {
                    retval.addAll(it.patches)
                    patchedJson.set<JsonNode>(leftKey, it.json)
                }
            }
        }

        // Merge right remaining - only add ones that are new, as the others have been handled above.
        for (rightKey in rightKeys) {
            // Keys remaining here exist only on the right, because every left key was removed from
            // rightKeys above; each becomes a SET of the whole node.
            val rightNode = rightJson.path(rightKey)
            retval.add(
                SyncPatch(
                    patchOp = SyncPatch.PatchOp.SET,
                    path = path + rightKey,
                    value = rightNode,
                    timestamp = rightTimestamp
                )
            )
            patchedJson.set<JsonNode>(rightKey, rightNode)
        }

        return MergeResult(
            patches = retval,
            json = patchedJson,
            timestamp = timestamp
        )
    }
}
