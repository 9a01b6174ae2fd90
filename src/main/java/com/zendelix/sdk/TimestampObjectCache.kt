package com.zendelix.sdk

import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.api.IdListResponse

public abstract class TimestampObjectCache : ObjectCache {

    public val timestampMapping = mutableMapOf<String, String?>()

    /**
     * Parse the [idListResponse] for the last modification timestamp of the objects and
     * store it internally.
     */
    public fun provideIdListResponse(idListResponse: IdListResponse) {
        // Any response other than an IdListAnswer, such as an error response, is ignored and
        // leaves the existing mapping unchanged.
        val idListAnswer = idListResponse as? IdListAnswer ?: return
        val timestamps = idListAnswer.contents
            .mapNotNull { idObject ->
                idObject.id to (idObject["lastModifiedAt"] as? String)
            }
            .toMap()
        // Existing entries are overwritten; an id without a string lastModifiedAt is stored with a
        // null timestamp rather than removed.
        timestampMapping.putAll(timestamps)
    }

}
