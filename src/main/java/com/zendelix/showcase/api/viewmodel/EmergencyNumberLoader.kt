/*
 * Looks up the emergency number entry for the device's network country in a bundled JSON asset and
 * publishes it as this LiveData's value. refreshData passes loadNumber to block and hands its
 * result to postNumber inside async.
 */
package com.zendelix.showcase.api.viewmodel

import android.app.Application
import android.content.Context
import android.telephony.TelephonyManager
import com.zendelix.sdk.api.ObjectMappers
import java.util.Locale
import app.live.BroadcastLiveData

class EmergencyNumberLoader public constructor(application: Application) :
    BroadcastLiveData<EmergencyCallViewModel.EmergencyNumber>(application) {

    public override fun refreshData() {
        getOax().util().block {
            loadNumber(this) ?: return@block null
        }.async {
            postNumber(this, it)
        }
    }

    public companion object {
        public fun loadNumber(viewModel: EmergencyNumberLoader): EmergencyCallViewModel.EmergencyNumber? {
            // Without a TelephonyManager the asset is never opened and the lookup yields null.
            val telephonyManager = viewModel.getApplication().getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                ?: return null
            return viewModel.getApplication().assets.open("emergency_numbers.json")
                .bufferedReader()
                .let {
                    val numberList: List<EmergencyCallViewModel.EmergencyNumber>? = ObjectMappers.getSharedValidatingMapper()
                        .readValue(it, EmergencyNumberListType())

                    // Falls back to the "default" entry when no entry matches the network country
                    numberList?.find { number ->
                        number.code?.lowercase(Locale.ROOT) == telephonyManager.networkCountryIso
                    } ?: numberList?.find { number ->
                        number.code?.lowercase(Locale.ROOT) == "default"
                    }
                }
        }

        public fun postNumber(
            viewModel: EmergencyNumberLoader,
            number: EmergencyCallViewModel.EmergencyNumber?
        ) {
            // A null lookup is posted too, replacing any earlier value with null.
            viewModel.value = number
        }
    }
}
