/*
 * Asks for one map tile: the details are sent as JSON written by Jackson, and the answer bytes are
 * decoded into a bitmap.
 */
package com.zendelix.wearcommunication.requests.map

import android.graphics.BitmapFactory
import androidx.annotation.Keep
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import com.zendelix.wearcommunication.WearRequest
import com.zendelix.wearcommunication.payloads.BitmapPayload
import com.zendelix.wearcommunication.payloads.IWearPayload

/** The watch asks for map tile x/y at zoom [TileDetails.step] in a map style; answered with a bitmap. */
class TileRequest(details: TileDetails) : WearRequest<BitmapPayload>(TILE_REQUEST, details) {
    /**
     * Null bytes, or bytes BitmapFactory cannot decode, give a null response.
     */
    override fun createResponse(bytes: ByteArray?): BitmapPayload? = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.let { BitmapPayload(it) }

    /**
     * Keep holds the class and its properties through code shrinking, since Jackson finds them by
     * reflection; unknown JSON keys are ignored when reading.
     */
    @Keep
    @JsonIgnoreProperties(ignoreUnknown = true)
    class TileDetails : IWearPayload {
        /**
         * Each property stays null when the JSON lacks its key.
         */
        @JsonProperty("style") var mapStyle: String? = null
        @JsonProperty("x") var x: Int? = null
        @JsonProperty("y") var y: Int? = null
        @JsonProperty("step") var step: Int? = null

        override fun getByteArray(): ByteArray = ObjectMapper().writeValueAsBytes(this)

        companion object {
            @JvmStatic
            fun fromBytes(bytes: ByteArray): TileDetails =
                ObjectMapper().registerModule(KotlinModule.Builder().build()).readValue(bytes, TileDetails::class.java)
        }
    }

    companion object {
        const val TILE_REQUEST = "/tile_request"
    }
}
