package app.network2

import okhttp3.Response
import okio.ByteString

/**
 * A listener for the events of a web socket connection. Every callback does nothing by default.
 */
abstract class WebSocketListener {
    /**
     * Invoked when the web socket is closing. This implementation does nothing.
     */
    open fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
    }

    /**
     * Invoked when the web socket has been closed. This implementation does nothing.
     */
    open fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
    }

    /**
     * Invoked when a web socket has been accepted by the remote peer. This implementation does nothing.
     */
    open fun onOpen(webSocket: WebSocket, response: Response) {

    }

    /**
     * Invoked when a text message has been received. This implementation does nothing.
     */
    open fun onMessage(webSocket: WebSocket, text: String) {

    }

    /**
     * Invoked when a binary message has been received. This implementation does nothing.
     */
    open fun onMessage(webSocket: WebSocket, bytes: ByteString) {

    }

    /**
     * Invoked when the web socket has failed. This implementation does nothing.
     */
    open fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {

    }
}
