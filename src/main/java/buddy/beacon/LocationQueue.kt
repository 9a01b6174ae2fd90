package buddy.beacon

import android.content.Context
import android.os.BatteryManager
import app.extensions.toApiLocation
import app.location.LocationUtils
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.chainOptional
import com.zendelix.sdk.objects.pelvanix.PelvaNixMessage
import com.zendelix.sdk.objects.pelvanix.DeviceInfo
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.TimestampUtils
import java.util.LinkedList
import java.util.concurrent.atomic.AtomicInteger

/**
 * Maximum messages per send request. Example: with 60 queued, the newest goes alone first, then
 * the other 59 go in chunks of 25, 25 and 9.
 */
private const val BATCH_SIZE = 25

internal class LocationQueue(private val oax: OAX) {

    /**
     * Time of the last successful position submission; reset to 0 after a last-update submission.
     */
    var lastSendTime: Long = 0
        private set

    private val queue = LinkedList<PelvaNixMessage>()
    /**
     * Counts in-flight queue and single-position submissions; sendNewPosition reads it to choose a
     * route.
     */
    private val runningRequestCount = AtomicInteger()

    /**
     * Add [message] to the queue if it's not already contained.
     */
    fun enqueue(message: PelvaNixMessage?) {
        // Null messages are ignored.
        message ?: return
        synchronized(queue) {
            // Messages already queued, compared by equals, are not added twice.
            if (!queue.contains(message)) {
                queue.add(message)
            }
        }
    }

    fun clearQueue() {
        synchronized(queue) {
            queue.clear()
        }
    }

    fun buildPositionMessage(): PelvaNixMessage {
        val location = LocationUtils.getLastKnownLocation(oax.context)
        val messageBuilder = PelvaNixMessage.builder()
            .point(location?.toApiLocation())
            .accuracy(location?.accuracy?.toDouble())
            .deviceInfo(oax.pelvaNix().createDeviceInfo())

        val batteryManager = oax.context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        return messageBuilder
            .batteryPercent(batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY))
            .speed(if (location != null && location.hasSpeed()) location.speed.toDouble() else 0.0)
            .messageDateTime(TimestampUtils.iso8601Timestamp(System.currentTimeMillis()))
            .expectNextDateTime(TimestampUtils.iso8601Timestamp(System.currentTimeMillis()))
            .build()
    }

    fun removeMessage(message: PelvaNixMessage) {
        synchronized(queue) {
            queue.remove(message)
        }
    }

    /**
     * Send a new position to the Buddy Beacon service.
     *
     * @param message Message with new position. If this is null then the queued messages are submitted or, if there are none
     * or requests are already running, only a last-update message is sent.
     * @param sendLastUpdate If true, then a last-update message is sent after a successful queue submission
     * @return Success result or error result
     */
    suspend fun sendNewPosition(message: PelvaNixMessage?, sendLastUpdate: Boolean): Result<Unit> = when {
        // With more than one queued message and at most one request in flight, the whole queue is
        // flushed. submitQueue sends only queued messages, so [message] goes out there only if it
        // was enqueued.
        message != null -> if (queue.size > 1 && runningRequestCount.get() <= 1) {
            submitQueue(sendLastUpdate)
        } else {
            submitSinglePosition(message)
        }
        // With an empty queue, or more than one request in flight, only a ping with the last known
        // position is sent.
        queue.size <= 0 || runningRequestCount.get() > 1 -> submitLastUpdate()
        else -> submitQueue(sendLastUpdate)
    }

    /**
     * Submit a ping update with the last known position.
     */
    suspend fun submitLastUpdate(): Result<Unit> {
        val message = buildPositionMessage()
        val result = oax.pelvaNix().send(listOf(message))
            .asyncResult()

        if (result.isSuccess) {
            // A successful ping resets the time to 0, overriding a time just set by a queue
            // submission.
            lastSendTime = 0
        }
        return result
    }

    /**
     * [previous] is unused; it only fits the continuation signature expected by chainOptional.
     */
    private fun sendChunk(chunk: List<PelvaNixMessage>, previous: Unit?) = oax.pelvaNix().send(chunk)

    private suspend fun submitQueue(sendLastUpdate: Boolean): Result<Unit> {
        val deviceInfo = oax.pelvaNix().createDeviceInfo()

        // The increment before try and the decrement in finally keep the count balanced on failure
        // or cancellation.
        runningRequestCount.incrementAndGet()
        return try {
            // Only the messages queued now are sent here; those enqueued meanwhile stay queued.
            val sent = synchronized(queue) { queue.toList() }
            val result = if (sent.size > BATCH_SIZE) {
                // If there are more messages than allowed in one batch, then the last position is sent seperately
                val lastMessage = sent.last()
                // Only this message keeps the full device info and expectNextDateTime. Chunked
                // messages carry just the externalId and no expectNextDateTime.
                val messageToSend = lastMessage.newBuilder().deviceInfo(deviceInfo).build()

                // Create chunks from remaining messages
                val chunks: List<List<PelvaNixMessage>> = CollectionUtils.splitBy(sent.dropLast(1), BATCH_SIZE).map { messages ->
                    messages.map { message ->
                        message.newBuilder().expectNextDateTime(null).deviceInfo(DeviceInfo.builder().externalId(deviceInfo.externalId).build()).build()
                    }
                }

                // Iterate chunks and chain continuation blocks via chainOptional
                var request: BaseRequest<Unit> = oax.pelvaNix().send(listOf(messageToSend))
                // Requests run in order: the newest message first, then each chunk in queue order.
                chunks.forEach { chunk ->
                    request = request.chainOptional { sendChunk(chunk, it) }
                }
                request.asyncResult()
            } else {
                oax.pelvaNix().send(sent).asyncResult()
            }
            if (result.isSuccess) {
                synchronized(queue) { queue.removeAll(sent) }
                lastSendTime = System.currentTimeMillis()

                if (sendLastUpdate) {
                    // The ping's result is ignored; the queue result is returned.
                    submitLastUpdate()
                }
            }
            result
        } finally {
            runningRequestCount.decrementAndGet()
        }
    }

    private suspend fun submitSinglePosition(message: PelvaNixMessage): Result<Unit> {
        runningRequestCount.incrementAndGet()
        return try {
            val result = oax.pelvaNix().send(listOf(message)).asyncResult()
            if (result.isSuccess) {
                // Removes the message only if it was queued; otherwise nothing changes.
                removeMessage(message)
                lastSendTime = System.currentTimeMillis()
            }
            result
        } finally {
            runningRequestCount.decrementAndGet()
        }
    }
}
