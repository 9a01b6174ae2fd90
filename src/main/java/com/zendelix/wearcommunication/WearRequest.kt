package com.zendelix.wearcommunication

import com.zendelix.wearcommunication.payloads.IWearPayload
import java.util.concurrent.atomic.AtomicInteger

/** A request sent to the watch on [path]; [createResponse] reads the answer's payload. */
abstract class WearRequest<T : IWearPayload?>(val path: String, val payload: IWearPayload) {
    val requestId: Int = nextId.incrementAndGet()

    abstract fun createResponse(bytes: ByteArray?): T?

    fun toDataPackage(nodeId: String?): DataPackage = DataPackage(nodeId, path, requestId, payload.getByteArray() ?: ByteArray(0))

    private companion object {
        val nextId = AtomicInteger()
    }
}
