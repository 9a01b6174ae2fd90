/*
 * Wraps login details sent to a wear device as JSON: an optional auth object holding account,
 * token and user fields as plain strings. Both writing and reading use mappers that see only
 * @JsonProperty members, and unknown keys are ignored at both the outer and the nested level.
 * fromBytes registers the Kotlin module before reading; getByteArray does not.
 */
package com.zendelix.wearcommunication.payloads

import androidx.annotation.Keep
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.MapperFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule

@Keep
@JsonIgnoreProperties(ignoreUnknown = true)
class WearInitPayload : IWearPayload
{
    @JsonProperty("auth")
    var authPayload: AuthenticationPayload? = null

    // @JsonIgnore keeps this method from being written as a byteArray property; turning off getter
    // detection below has the same effect.
    @JsonIgnore
    override fun getByteArray(): ByteArray
    {
        val mapper = ObjectMapper()
        mapper.disable(MapperFeature.AUTO_DETECT_CREATORS, MapperFeature.AUTO_DETECT_FIELDS,
                MapperFeature.AUTO_DETECT_GETTERS,
                MapperFeature.AUTO_DETECT_IS_GETTERS)
        return mapper.writeValueAsBytes(this)
    }

    // Every field is a nullable string, so a missing key leaves null instead of failing, and ids
    // and times are carried unparsed.
    @JsonIgnoreProperties(ignoreUnknown = true)
    class AuthenticationPayload
    {
        @JsonProperty("accountId")
        var accountId: String? = null

        @JsonProperty("lastLogin")
        var lastLogin: String? = null

        @JsonProperty("logonOrgId")
        var logonOrgId: String? = null

        @JsonProperty("token")
        var token: String? = null

        @JsonProperty("tokenExpiresAt")
        var tokenExpiresAt: String? = null

        @JsonProperty("userId")
        var userId: String? = null

        @JsonProperty("username")
        var username: String? = null
    }

    companion object
    {
        private const val serialVersionUID = 1L

        /**
         * Creates WearInitPayload from byte array
         */
        fun fromBytes(bytes: ByteArray): WearInitPayload
        {
            val mapper = ObjectMapper()

            mapper.registerModule(KotlinModule.Builder().build())
            mapper.disable(MapperFeature.AUTO_DETECT_CREATORS, MapperFeature.AUTO_DETECT_FIELDS,
                    MapperFeature.AUTO_DETECT_GETTERS, MapperFeature.AUTO_DETECT_IS_GETTERS)
            return mapper.readValue(bytes, object: TypeReference<WearInitPayload>() {})
        }

    }
}
