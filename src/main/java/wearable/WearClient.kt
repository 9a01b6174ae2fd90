package wearable

import android.content.Context
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Wearable
import com.zendelix.wearcommunication.DataPackage
import com.zendelix.wearcommunication.RequestHandler
import com.zendelix.wearcommunication.WearRequest
import com.zendelix.wearcommunication.payloads.IWearPayload
import com.zendelix.wearcommunication.requests.RouteSyncRequest
import com.zendelix.wearcommunication.requests.TTSConfigRequest
import com.zendelix.wearcommunication.requests.TrackSyncRequest
import com.zendelix.wearcommunication.requests.map.TileRequest
import app.navigation.model.PhoneSettingsModel
import app.navigation.model.WearNavigationModel
import app.navigation.model.WearTrackRecorderModel
import wear.MapTileSender

/** Messages to and from the connected watches over the Wearable message API. */
class WearClient private constructor(context: Context) : RequestHandler {
    private val context = context.applicationContext
    private val messageClient = Wearable.getMessageClient(this.context)

    @Volatile
    private var nodeIds: List<String> = emptyList()

    init {
        refreshNodes()
    }

    /** Whether a watch was connected at the last check; each call starts a new check. */
    fun isConnected(): Boolean {
        refreshNodes()
        return nodeIds.isNotEmpty()
    }

    fun getRequestSender(): RequestSender = RequestSender()

    inner class RequestSender {
        /** Sends the request to every connected watch. */
        fun sendRequest(request: WearRequest<*>) {
            nodeIds.forEach { node -> messageClient.sendMessage(node, request.path, request.toDataPackage(node).toBytes()) }
        }
    }

    /** The models that answer the watch's settings, route and track requests. */
    val settingsModel by lazy { PhoneSettingsModel() }
    val navigationModel by lazy { WearNavigationModel() }
    val trackRecorderModel by lazy { WearTrackRecorderModel() }

    /** Each request from the watch goes to the part that answers its path: tiles, settings, route or track sync. */
    fun handleMessage(event: MessageEvent) {
        val data = DataPackage.fromBytes(event.sourceNodeId, event.path, event.data)
        when (data.path) {
            TileRequest.TILE_REQUEST -> MapTileSender(this).handleTileRequest(data, context)
            TTSConfigRequest.TTS_CONFIG_REQUEST -> settingsModel.handleSettingsRequest(data, context, this)
            RouteSyncRequest.SYNC_REQUEST -> navigationModel.handleRouteSyncRequest(data, this)
            TrackSyncRequest.SYNC_REQUEST -> trackRecorderModel.sendTrackSync(data, this)
        }
    }

    override fun sendResponse(requestPackage: DataPackage, payload: IWearPayload?) {
        val node = requestPackage.nodeId ?: return
        val answer = DataPackage(node, requestPackage.path, requestPackage.requestId, payload?.getByteArray() ?: ByteArray(0))
        messageClient.sendMessage(node, answer.path, answer.toBytes())
    }

    private fun refreshNodes() {
        Wearable.getNodeClient(context).connectedNodes.addOnSuccessListener { nodes -> nodeIds = nodes.map { it.id } }
    }

    companion object {
        @Volatile
        private var instance: WearClient? = null

        @JvmStatic
        fun getInstance(context: Context): WearClient =
            instance ?: synchronized(this) { instance ?: WearClient(context).also { instance = it } }
    }
}
