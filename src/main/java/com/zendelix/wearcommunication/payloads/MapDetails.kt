/*
 * Carries a map style between devices as JSON bytes, along with step counts and a version that
 * stay local. getByteArray writes the object with a mapper whose creator, field and getter
 * auto-detection is off, so only the @JsonProperty-annotated style reaches the output. fromBytes
 * reads the same shape with the Kotlin module registered, then sets both steps to fixed values.
 */
package com.zendelix.wearcommunication.payloads

import androidx.annotation.Keep
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.MapperFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule

@Keep
@JsonIgnoreProperties(ignoreUnknown = true)
class MapDetails : IWearPayload
{
    // Not annotated, so it is left out of the JSON; fromBytes sets it to 3 after reading, which
    // matches this default.
    var outerStep: Int = 3

    var innerStep: Int = 18

    var version = 1

    @JsonProperty("style")
    var style: String? = null

    constructor()

    constructor(style: String)
    {
        this.style = style
    }

    override fun getByteArray(): ByteArray
    {
        val mapper = ObjectMapper()
        // With field and getter detection off, outerStep, innerStep and version are skipped, so
        // MapDetails("a") is written as {"style":"a"}; getByteArray itself is not picked up as a
        // byteArray property either.
        mapper.disable(MapperFeature.AUTO_DETECT_CREATORS, MapperFeature.AUTO_DETECT_FIELDS,
                MapperFeature.AUTO_DETECT_GETTERS,
                MapperFeature.AUTO_DETECT_IS_GETTERS)
        return mapper.writeValueAsBytes(this)
    }

    companion object
    {
        /**
         * Creates MapDetails from byte array
         */
        fun fromBytes(bytes: ByteArray): MapDetails
        {
            val mapper = ObjectMapper()

            mapper.registerModule(KotlinModule.Builder().build())
            mapper.disable(MapperFeature.AUTO_DETECT_CREATORS, MapperFeature.AUTO_DETECT_FIELDS,
                    MapperFeature.AUTO_DETECT_GETTERS, MapperFeature.AUTO_DETECT_IS_GETTERS)
            val mapDetails = mapper.readValue(bytes, object: TypeReference<MapDetails>() {})
            // the steps are not part of the JSON, so fixed values are set after reading
            mapDetails.innerStep = 18
            mapDetails.outerStep = 3
            return mapDetails
        }

    }
}
