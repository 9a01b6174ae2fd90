package com.zendelix.wearcommunication

import com.zendelix.wearcommunication.payloads.IWearPayload

/** Answers a request received from the watch; a null payload answers that nothing is available. */
interface RequestHandler {
    fun sendResponse(requestPackage: DataPackage, payload: IWearPayload?)
}
