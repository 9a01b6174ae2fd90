package com.zendelix.wearcommunication

import java.nio.ByteBuffer

/**
 * One message between phone and watch: the sending node, the message path, the id that pairs a
 * response with its request, and the payload bytes.
 */
class DataPackage(val nodeId: String?, val path: String, val requestId: Int, val payload: ByteArray) {
    /** The message bytes: the request id followed by the payload. */
    fun toBytes(): ByteArray = ByteBuffer.allocate(4 + payload.size).putInt(requestId).put(payload).array()

    companion object {
        @JvmStatic
        fun fromBytes(nodeId: String?, path: String, data: ByteArray): DataPackage {
            if (data.size < 4) return DataPackage(nodeId, path, 0, data)
            return DataPackage(nodeId, path, ByteBuffer.wrap(data).int, data.copyOfRange(4, data.size))
        }
    }
}
