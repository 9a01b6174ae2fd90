/*
 * Reconciles one JSON value that differs between a left and a right copy. It returns the patches
 * that bring the losing side to the winner, together with the winner's value and timestamp. Each
 * strategy picks the winner by comparing the two timestamp strings, and ties go to right.
 * TAKE_NEWEST replaces the whole value, SET_MERGE treats arrays as unordered sets of elements, and
 * ID_OBJECT_ARRAY_MERGE keys array objects by their "id" field and adds an order patch when the id
 * sequence changed. The two array strategies return null when either side is not an array.
 */
package com.zendelix.sdk.api.sync.diff

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper

enum class MergeStrategy {

    /**
     * Emits one SET of the newer value, whatever its JSON type.
     */
    TAKE_NEWEST,
    /**
     * Diffs two arrays as sets; both sides must be arrays.
     */
    SET_MERGE,
    /**
     * Diffs two arrays of objects matched by their "id" field; both sides must be arrays.
     */
    ID_OBJECT_ARRAY_MERGE;

    /**
     * Every patch produced targets path plus key; a null result means the chosen strategy could
     * not apply to these values.
     */
    internal fun merge(
        path: List<String>,
        key: String,
        leftValue: JsonNode,
        leftTimestamp: String,
        rightValue: JsonNode,
        rightTimestamp: String,
    ): MergeResult<JsonNode>? {
        return when (this) {
            TAKE_NEWEST -> takeNewest(
                path = path,
                key = key,
                leftValue = leftValue,
                leftTimestamp = leftTimestamp,
                rightValue = rightValue,
                rightTimestamp = rightTimestamp
            )

            SET_MERGE -> setMerge(
                path = path,
                key = key,
                leftValue = leftValue,
                leftTimestamp = leftTimestamp,
                rightValue = rightValue,
                rightTimestamp = rightTimestamp
            )

            ID_OBJECT_ARRAY_MERGE -> idObjectArrayMerge(
                path = path,
                key = key,
                leftValue = leftValue,
                leftTimestamp = leftTimestamp,
                rightValue = rightValue,
                rightTimestamp = rightTimestamp
            )
        }
    }

    private fun takeNewest(
        path: List<String>,
        key: String,
        leftValue: JsonNode,
        leftTimestamp: String,
        rightValue: JsonNode,
        rightTimestamp: String,
    ): MergeResult<JsonNode>? {
        // Timestamps compare as strings, so the order is lexicographic ("10" sorts before "9");
        // equal timestamps fall to the else branch, so right wins.
        return if (leftTimestamp > rightTimestamp) {
            MergeResult(
                patches = listOf(
                    SyncPatch(
                        patchOp = SyncPatch.PatchOp.SET,
                        path = path + key,
                        value = leftValue,
                        timestamp = leftTimestamp
                    )
                ),
                leftValue,
                leftTimestamp
            )
        } else {
            MergeResult(
                patches = listOf(
                    SyncPatch(
                        patchOp = SyncPatch.PatchOp.SET,
                        path = path + key,
                        value = rightValue,
                        timestamp = rightTimestamp
                    )
                ),
                rightValue,
                rightTimestamp
            )
        }
    }

    /**
     * The winner's set replaces the loser's: for left ["a","b"] at "t1" and right ["b","c"] at
     * "t2", right wins, giving ADD "c" and REMOVE "a", both stamped "t2".
     */
    private fun setMerge(
        path: List<String>,
        key: String,
        leftValue: JsonNode?,
        leftTimestamp: String,
        rightValue: JsonNode?,
        rightTimestamp: String,
    ): MergeResult<JsonNode>? {

        if (leftValue?.isArray != true || rightValue?.isArray != true) {
            // .setMerge only works with arrays; the caller gets null otherwise
            System.err.println("Using .setMerge for a key that is not an array")
            return null
        }

        // Duplicates collapse and element order is lost; membership uses JsonNode equality, so
        // elements match by content.
        val leftSet = leftValue.toSet()
        val rightSet = rightValue.toSet()

        // addToLeftSet holds elements found only on the right, and addToRightSet those found only
        // on the left; which becomes ADD or REMOVE depends on the winner below.
        val addToLeftSet = rightSet.subtract(leftSet)
        val addToRightSet = leftSet.subtract(rightSet)

        val patches = mutableListOf<SyncPatch>()

        if (rightTimestamp >= leftTimestamp) {

            // right timestamp is newer or equal

            addToLeftSet.forEach { value ->
                patches.add(
                    SyncPatch(
                        patchOp = SyncPatch.PatchOp.ADD,
                        path = path + key,
                        value = value,
                        timestamp = rightTimestamp,
                    )
                )
            }
            addToRightSet.forEach { value ->
                patches.add(
                    SyncPatch(
                        SyncPatch.PatchOp.REMOVE,
                        path = path + key,
                        value = value,
                        timestamp = rightTimestamp,
                    )
                )
            }

            // With equal sets no ADD or REMOVE is produced, so a SET still carries the winner's
            // value and timestamp; this also covers arrays that differ only in order or
            // duplicates.
            if (addToLeftSet.isEmpty() && addToRightSet.isEmpty()) {
                // nothing to add or remove, just take the newer one
                patches.add(
                    SyncPatch(
                        patchOp = SyncPatch.PatchOp.SET,
                        path = path + key,
                        value = rightValue,
                        timestamp = rightTimestamp
                    )
                )
            }

            return MergeResult(patches, rightValue, rightTimestamp)
        } else {
            // left timestamp is newer

            addToRightSet.forEach { value ->
                patches.add(
                    SyncPatch(
                        patchOp = SyncPatch.PatchOp.ADD,
                        path = path + key,
                        value = value,
                        timestamp = leftTimestamp,
                    )
                )
            }
            // Left wins here, so right-only elements become REMOVE patches and left-only ones
            // become ADD patches.
            addToLeftSet.forEach { value ->
                patches.add(
                    SyncPatch(
                        patchOp = SyncPatch.PatchOp.REMOVE,
                        path = path + key,
                        value = value,
                        timestamp = leftTimestamp,
                    )
                )
            }

            if (addToLeftSet.isEmpty() && addToRightSet.isEmpty()) {
                // nothing to add or remove, just take the newer one
                patches.add(
                    SyncPatch(
                        patchOp = SyncPatch.PatchOp.SET,
                        path = path + key,
                        value = leftValue,
                        timestamp = leftTimestamp
                    )
                )
            }

            return MergeResult(patches, leftValue, leftTimestamp)
        }
    }

    /**
     * Combines the per-id value patches from changeArrayObjectsPatches with an optional
     * SET_ID_ARRAY_ORDER patch carrying the winner's id list.
     */
    private fun idObjectArrayMerge(
        path: List<String>,
        key: String,
        leftValue: JsonNode?,
        leftTimestamp: String,
        rightValue: JsonNode?,
        rightTimestamp: String,
    ): MergeResult<JsonNode>? {
        if (leftValue?.isArray != true || rightValue?.isArray != true) {
            // .idObjectArrayMerge only works with arrays; the caller gets null otherwise
            System.err.println("Using .idObjectArrayMerge for a key that is not an array")
            return null
        }

        // Elements with no usable id are dropped by mapNotNull, so these lists hold ids in array
        // order and may contain repeats.
        val leftIds = leftValue.mapNotNull { element -> element.path("id").asText(null) }
        val rightIds = rightValue.mapNotNull { element -> element.path("id").asText(null) }

        // Only the patches are kept, and a null result becomes no patches; the value and timestamp
        // returned are chosen again below.
        val patches = changeArrayObjectsPatches(
            path = path,
            key = key,
            leftValue = leftValue,
            leftTimestamp = leftTimestamp,
            rightValue = rightValue,
            rightTimestamp = rightTimestamp
        )?.patches.orEmpty().toMutableList()

        val rightTimestampWin = rightTimestamp >= leftTimestamp

        // Compares ordered lists, so identical ids in the same order skip the order check
        // entirely.
        if (leftIds != rightIds) {
            if (rightTimestampWin) {
                // Adding or deleting ids alone does not trigger an order patch; one is sent only
                // when ids shared by both sides appear in a different relative order.
                if (!rightIds.isInSameOrderAs(leftIds)) {
                    // The value is a JSON array of the winner's id strings, built with a new
                    // ObjectMapper.
                    patches += SyncPatch(
                        patchOp = SyncPatch.PatchOp.SET_ID_ARRAY_ORDER,
                        path = path + key,
                        value = ObjectMapper().valueToTree(rightIds),
                        timestamp = rightTimestamp,
                    )
                }

                return MergeResult(
                    patches = patches,
                    rightValue,
                    rightTimestamp
                )
            } else {
                if (!leftIds.isInSameOrderAs(rightIds)) {
                    patches += SyncPatch(
                        patchOp = SyncPatch.PatchOp.SET_ID_ARRAY_ORDER,
                        path = path + key,
                        value = ObjectMapper().valueToTree(leftIds),
                        timestamp = leftTimestamp,
                    )
                }

                return MergeResult(
                    patches = patches,
                    leftValue,
                    leftTimestamp
                )
            }
        } else { // same order
            // Same ids in the same order: only value patches are returned, with the winner picked
            // by the same tie rule.
            return MergeResult(
                patches = patches,
                if (rightTimestampWin) rightValue else leftValue,
                if (rightTimestampWin) rightTimestamp else leftTimestamp
            )
        }
    }

    /**
     * True when the items of other that also occur in this list appear here in the same relative
     * order; items of other absent here are ignored. For this [a,b,c] and other [a,c] it returns
     * true; for other [c,a], matching c consumes a, then a is not found but contained, so the
     * result is false.
     */
    private fun List<String>.isInSameOrderAs(other: List<String>): Boolean {
        val remaining = toMutableList<String?>()
        var inOrder = true

        // Each matched item yields its index in this list; unmatched items yield null and are
        // dropped.
        val isDistinct = other.mapNotNull { item ->
            val index = remaining.indexOf(item)
            if (index != -1) {
                // consume everything up to the match, so later items must appear after it
                for (i in 0..index) {
                    remaining[i] = null
                }
                index
            } else {
                // A repeat in other also lands here after its first match, so other [a,a] against
                // [a,b] counts as out of order.
                if (contains(item)) {
                    // the item was already consumed by an earlier match
                    inOrder = false
                }
                null
            }
        }.run {
            // Checks that the collected indices are all distinct.
            this == distinct()
        }

        return inOrder && isDistinct
    }

    /**
     * For a right win with left [{id:1,v:a},{id:2}] and right [{id:1,v:b},{id:3}], it yields
     * SET_ID_ARRAY_VALUE for id 3, then for id 1 with v b, then DELETE_ID_ARRAY_VALUE for id 2.
     */
    private fun changeArrayObjectsPatches(
        path: List<String>,
        key: String,
        leftValue: JsonNode?,
        leftTimestamp: String,
        rightValue: JsonNode?,
        rightTimestamp: String
    ): MergeResult<JsonNode>? {
        if (leftValue?.isArray != true || rightValue?.isArray != true) {
            // .idObjectArrayMerge only works with arrays; the caller gets null otherwise
            System.err.println("Using .idObjectArrayMerge for a key that is not an array")
            return null
        }

        // Elements without an id map to "" and are removed; if two elements share an id,
        // associateBy keeps the last one.
        val leftWithIds = leftValue.associateBy { element -> element.path("id").asText("") }.toMutableMap().apply {
            remove("")
        }

        // Any element keyed "" is removed here as well, so id-less elements never produce patches.
        val rightWithIds = rightValue.associateBy { element -> element.path("id").asText() }.toMutableMap().apply {
            remove("")
        }

        val setId: String
        val addLeftIds: Set<String>
        val addRightIds: Set<String>

        // Uses the same tie rule as the other strategies: right wins on equal timestamps.
        val rightTimestampWin = rightTimestamp >= leftTimestamp

        if (rightTimestampWin) {
            // setId holds the winner's timestamp and stamps every patch built here.
            setId = rightTimestamp

            addLeftIds = rightWithIds.keys.subtract(leftWithIds.keys)
            addRightIds = leftWithIds.keys.subtract(rightWithIds.keys)
        } else {
            setId = leftTimestamp

            // Whichever side wins, addLeftIds holds ids only the winner has and addRightIds ids
            // only the loser has.
            addLeftIds = leftWithIds.keys.subtract(rightWithIds.keys)
            addRightIds = rightWithIds.keys.subtract(leftWithIds.keys)
        }

        val newPatches = mutableListOf<SyncPatch>()

        // Patches come in this order: winner-only ids, then changed shared ids, then loser-only
        // deletions.
        newPatches += addLeftIds.map { id ->
            val value = if (rightTimestampWin) {
                rightWithIds[id]
            } else {
                leftWithIds[id]
            } ?: return@map null

            SyncPatch(
                patchOp = SyncPatch.PatchOp.SET_ID_ARRAY_VALUE,
                path = path + listOf(key),
                value = value,
                timestamp = setId,
            )
        }.filterNotNull()

        newPatches += rightWithIds.keys.intersect(leftWithIds.keys).map { id ->
            val leftItem = leftWithIds[id]
            val rightItem = rightWithIds[id]

            // Shared ids whose elements are equal by JsonNode equality produce no patch.
            if (leftItem == null || rightItem == null || leftItem == rightItem) {
                return@map null
            }

            if (rightTimestampWin) {
                SyncPatch(
                    patchOp = SyncPatch.PatchOp.SET_ID_ARRAY_VALUE,
                    path = path + listOf(key),
                    value = rightItem,
                    timestamp = setId,
                )
            } else {
                SyncPatch(
                    patchOp = SyncPatch.PatchOp.SET_ID_ARRAY_VALUE,
                    path = path + listOf(key),
                    value = leftItem,
                    timestamp = setId,
                )
            }
        }.filterNotNull()

        // Loser-only ids are deleted, and the patch carries the loser's element for that id.
        newPatches += addRightIds.map { id ->
            val value = if (rightTimestampWin) {
                leftWithIds[id]
            } else {
                rightWithIds[id]
            } ?: return@map null

            SyncPatch(
                patchOp = SyncPatch.PatchOp.DELETE_ID_ARRAY_VALUE,
                path = path + listOf(key),
                value = value,
                timestamp = setId,
            )
        }.filterNotNull()

        // The value and timestamp mirror the winner; idObjectArrayMerge reads only the patches.
        return MergeResult(
            patches = newPatches,
            if (rightTimestampWin) rightValue else leftValue,
            if (rightTimestampWin) rightTimestamp else leftTimestamp
        )
    }
}
