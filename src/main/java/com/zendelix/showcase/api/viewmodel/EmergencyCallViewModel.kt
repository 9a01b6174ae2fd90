/*
 * Exposes a single emergency number record as LiveData, built from a loader that is created on the
 * first request and then shared by later callers. EmergencyNumber is the record Jackson fills from
 * JSON: a code, a name and four number fields, each of which may be null.
 */
package com.zendelix.showcase.api.viewmodel

import android.app.Application
import androidx.annotation.Keep
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.fasterxml.jackson.annotation.JsonProperty
import app.live.BroadcastLiveData

class EmergencyCallViewModel(application: Application) : AndroidViewModel(application) {

    @Keep
    class EmergencyNumber internal constructor(
        @JsonProperty("code") public val code: String?,
        @JsonProperty("name") public val name: String?,
        @JsonProperty("fire") public val fire: String?,
        @JsonProperty("police") public val police: String?,
        @JsonProperty("medical") public val medical: String?,
        @JsonProperty("emergency") public val emergency: String?
    )

    /**
     * Stays null until the first getEmergencyNumber call; every later call returns this same
     * loader.
     */
    private var numberLoader: BroadcastLiveData<EmergencyNumber>? = null

    /**
     * Lazily creates and registers the loader of the emergency number for the current network country.
     */
    public fun getEmergencyNumber(): LiveData<EmergencyNumber> {
        if (numberLoader != null) {
            return numberLoader!!
        }
        val emergencyNumberLoader = EmergencyNumberLoader(getApplication())
        numberLoader = emergencyNumberLoader
        emergencyNumberLoader.register()
        return numberLoader!!
    }
}
