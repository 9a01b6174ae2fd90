package com.zendelix.wearcommunication.payloads

/** A UTF-8 text payload. */
class StringPayload(val string: String) : IWearPayload {
    /**
     * A null byte array becomes the empty string; other bytes are read as UTF-8.
     */
    constructor(bytes: ByteArray?) : this(bytes?.toString(Charsets.UTF_8) ?: "")

    override fun getByteArray(): ByteArray = string.toByteArray(Charsets.UTF_8)

    fun toByteArray(): ByteArray = getByteArray()
}
