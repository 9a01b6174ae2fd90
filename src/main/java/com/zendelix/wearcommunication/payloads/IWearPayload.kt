package com.zendelix.wearcommunication.payloads

/** Content of a message between phone and watch, sent as bytes. */
interface IWearPayload {
    fun getByteArray(): ByteArray?
}
