/*
 * Asks for the current route by sending a session number as text on the /routesync path, and reads
 * the reply as a route plus a change counter. RouteSyncPayload writes with a default mapper and
 * reads with a mapper limited to @JsonProperty members; both catch their errors and return null.
 * createResponse then asserts that parsing succeeded, so malformed reply bytes raise a
 * NullPointerException.
 */
package com.zendelix.wearcommunication.requests

import androidx.annotation.Keep
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.MapperFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.wearcommunication.WearRequest
import com.zendelix.wearcommunication.payloads.IWearPayload
import com.zendelix.wearcommunication.payloads.StringPayload
import java.io.IOException

/**
 * The session is sent as its decimal text, so session 7 goes out as the string "7".
 */
@Keep
class RouteSyncRequest(session: Int) : WearRequest<RouteSyncRequest.RouteSyncPayload?>(SYNC_REQUEST,
        StringPayload("" + session))
{
    @Keep
    @JsonIgnoreProperties(ignoreUnknown = true)
    class RouteSyncPayload : IWearPayload
    {
        @JsonProperty("route")
        var route: GeoJsonFeatureCollection? = null

        // Stays 0 when the key is absent from incoming JSON.
        @JsonProperty("routeChangedCounter")
        var routeChangedCounter: Int = 0

        constructor()

        constructor(route: GeoJsonFeatureCollection?, routeCounter: Int)
        {
            this.route = route
            this.routeChangedCounter = routeCounter
        }

        @JsonIgnore
        override fun getByteArray(): ByteArray?
        {
            // Unlike fromBytes, this mapper keeps default auto-detection, so @JsonIgnore is what
            // keeps this method out of the output.
            val mapper = ObjectMapper()
            return try
            {
                mapper.writeValueAsBytes(this)
            }
            catch (e: JsonProcessingException)
            {
                e.printStackTrace()
                // A serialization failure is printed and reported as null, which the nullable
                // return type allows.
                null
            }
        }

        companion object
        {
            @JsonIgnore
            fun fromBytes(bytes: ByteArray): RouteSyncPayload?
            {
                val mapper = ObjectMapper()
                mapper.registerModule(KotlinModule.Builder().build())
                mapper.disable(
                        MapperFeature.AUTO_DETECT_CREATORS,
                        MapperFeature.AUTO_DETECT_FIELDS,
                        MapperFeature.AUTO_DETECT_GETTERS,
                        MapperFeature.AUTO_DETECT_IS_GETTERS
                              )
                // Stays null if reading throws an IOException, which is swallowed;
                // JsonProcessingException extends IOException, so malformed JSON also ends up
                // here.
                var routePayload: RouteSyncPayload? = null
                try
                {
                    routePayload = mapper.readValue(
                            bytes,
                            object: TypeReference<RouteSyncPayload?>()
                            {
                            })
                }
                catch (ignored: IOException)
                {
                }
                return routePayload
            }
        }
    }

    override fun createResponse(bytes: ByteArray?): RouteSyncPayload?
    {
        if (bytes == null)
        {
            return null
        }
        // !! turns a failed parse into a NullPointerException here, so a null response means only
        // that no reply bytes arrived.
        val routePayload = RouteSyncPayload.fromBytes(bytes)!!
        return routePayload
    }

    companion object
    {
        const val SYNC_REQUEST = "/routesync"
    }
}
