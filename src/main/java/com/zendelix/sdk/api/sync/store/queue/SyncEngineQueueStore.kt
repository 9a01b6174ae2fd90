package com.zendelix.sdk.api.sync.store.queue

import com.fasterxml.jackson.annotation.JsonProperty

interface SyncEngineQueueStore {

    enum class Tag(val value: String) {
        /**
         * The JsonProperty annotations fix the serialized form to the lowercase value, so the enum
         * constants can be renamed without changing stored or exchanged data.
         */
        @JsonProperty("before")
        BEFORE("before"),
        @JsonProperty("after")
        AFTER("after"),
    }

    /**
     * Add the objects passed to the FIFO queue under their queue [Tag].
     */
    fun addObjectsToQueue(objects: List<FifoQueueObject>): Boolean

    /**
     * Return the objects from the FIFO queue that were added via
     * [addObjectsToQueue] for the given [tag].
     */
    fun getObjectsFromQueue(tag: Tag): List<FifoQueueObject>

    /**
     * Remove the object with the given [key] from the FIFO queue of the given [tag].
     */
    fun removeObjectsFromQueue(key: String, tag: Tag): Boolean

    /**
     * true, if the FIFO queue was reset
     */
    fun clearQueue(): Boolean

}
