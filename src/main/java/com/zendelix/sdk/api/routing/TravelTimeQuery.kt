/*
 * Describes a travel time query as named string parameters held by GetQuery. Builder setters write
 * each value under its ParameterName raw name, and build always adds method=route. The query's
 * getters parse the stored strings back into typed values, and newBuilder copies a query into a
 * fresh Builder for changes.
 */
package com.zendelix.sdk.api.routing

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.routing.TravelTimeProfile
import com.zendelix.sdk.objects.routing.TravelTimeSearchMode

class TravelTimeQuery private constructor(builder: Builder) : GetQuery(builder) {

    enum class ParameterName(val mRawValue: String) {

        FROM("fromCoordinate"),
        START_DATE("datetime"),
        MODE("search"),
        METHOD("method"),
        PROFILE("profile");

        companion object {
            /**
             * Returns the first entry whose raw name matches, or null for an unknown name.
             */
            fun from(rawValue: String): ParameterName? {
                return values().firstOrNull { it.mRawValue == rawValue }
            }
        }
    }

    /**
     * The builder stores latitude,longitude as one string. This getter reads it back as doubles,
     * taking the first as latitude and the second as longitude. It gives null when the value is
     * missing or holds fewer than two numbers.
     */
    val from: ApiLocation?
        get() = getDoubleValues(ParameterName.FROM.mRawValue)
            ?.takeIf { it.size >= 2 }
            ?.let {
                ApiLocation.builder()
                    .latitude(it[0])
                    .longitude(it[1])
                    .build()
            }

    val mode: TravelTimeSearchMode?
        get() = TravelTimeSearchMode.from(getStringValue(ParameterName.MODE.mRawValue))

    val profile: TravelTimeProfile?
        get() = TravelTimeProfile.from(getStringValue(ParameterName.PROFILE.mRawValue))

    class Builder : GetQuery.GetQueryBuilder<Builder, TravelTimeQuery> {

        constructor() : super()

        constructor(copy: TravelTimeQuery) : super(copy)

        fun from(from: ApiLocation): Builder = set(ParameterName.FROM.mRawValue, "${from.latitude},${from.longitude}")

        fun mode(mode: TravelTimeSearchMode): Builder = set(ParameterName.MODE.mRawValue, mode.mRawValue)

        fun profile(profile: TravelTimeProfile): Builder = set(ParameterName.PROFILE.mRawValue, profile.mRawValue)

        fun startDate(startDate: String): Builder = set(ParameterName.START_DATE.mRawValue, startDate)

        override fun self(): Builder {
            return this
        }

        // Every build sets method to route, so each built query carries it whatever the caller
        // set.
        override fun build(): TravelTimeQuery {
            set(ParameterName.METHOD.mRawValue, "route")
            return TravelTimeQuery(this)
        }
    }

    override fun newBuilder(): Builder {
        return Builder(this)
    }

    companion object {

        @JvmStatic
        fun builder(): Builder {
            return Builder()
        }
    }
}
