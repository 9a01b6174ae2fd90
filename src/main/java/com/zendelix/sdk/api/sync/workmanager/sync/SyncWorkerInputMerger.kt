package com.zendelix.sdk.api.sync.workmanager.sync

import androidx.work.Data
import androidx.work.InputMerger
import com.zendelix.sdk.OA

/**
 * Picks a single input bundle for a SyncWorker request instead of combining fields. The bundles
 * handed to merge() include the request's own input and the outputs of earlier work in the same
 * chain. Bundles carrying end_millis, as finished sync outputs do, are dropped.
 */
public class SyncWorkerInputMerger : InputMerger() {
    override fun merge(inputs: List<Data>): Data {
        OA.sharedConfiguration?.logger?.d(SyncWorkerInputMerger::class.java.simpleName, "There are ${inputs.size} inputData bundles...")
        OA.sharedConfiguration?.logger?.d(SyncWorkerInputMerger::class.java.simpleName, "inputs: ${inputs.joinToString(" --- ")}")

        val filterInputs = inputs.filter {
            // Keep only inputs without an end_millis value
            it.getLong("end_millis", -1) == -1L
        }

        // With several bundles left, the one with the latest request timestamp wins, a missing
        // value counting as 0. With none left, maxByOrNull returns null and an empty Data is
        // returned.
        val input: Data? = when {
            filterInputs.size != 1 -> {
                OA.sharedConfiguration?.logger?.e(SyncWorkerInputMerger::class.java.simpleName, "Error: more than 1 inputData bundle")
                OA.sharedConfiguration?.logger?.e(SyncWorkerInputMerger::class.java.simpleName, "filterInputs: ${filterInputs.joinToString(" --- ")}")
                filterInputs.maxByOrNull { it.getLong(SyncManager.KEY_REQUEST_AT_TIMESTAMP, 0L) }
            }

            else -> {
                OA.sharedConfiguration?.logger?.d(SyncWorkerInputMerger::class.java.simpleName, "Successfully filtered inputs to a single bundle ...")
                filterInputs.first()
            }
        }

        val builder = Data.Builder()
        if (input != null) {
            builder.putAll(input)
        }
        OA.sharedConfiguration?.logger?.d(SyncWorkerInputMerger::class.java.simpleName, "Using inputData: $builder")
        return builder.build()
    }
}
