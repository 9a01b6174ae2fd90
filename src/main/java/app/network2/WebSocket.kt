package app.network2

import okio.ByteString

/**
 * A web socket connection.
 */
interface WebSocket {
    /**
     * Attempts to send `bytes` as a binary message to the remote peer.
     *
     * @return true if the message was accepted.
     */
     fun send(bytes: ByteString): Boolean

    /**
     * Attempts to close this web socket.
     *
     * @param code the close status code.
     *
     * @param reason a message that describes the reason for closing.
     *
     * @return true if the close will be attempted.
     */
     fun close(code: Int, reason: String): Boolean

    /**
     * Immediately releases the resources held by this web socket.
     */
     fun cancel()

}
