/*
 * Publishes the value help texts of the avalanche-problems type. Each refreshData call requests
 * them with the UPDATE caching policy and writes the async result to value through deliverResult.
 */
package app.viewmodel

import android.app.Application
import app.live.BroadcastLiveData
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.platformdata.PlatformDataApi
import com.zendelix.sdk.objects.platformdata.ValueHelpText

class AvalancheProblemLoader(application: Application) : BroadcastLiveData<List<ValueHelpText>>(application, null) {

    override fun refreshData() {
        oax.platformDataX().loadValueHelpTexts(
            PlatformDataApi.ValueHelpTextType.AVALANCHE_PROBLEMS,
            CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build()
        ).async { deliverResult(it) }
    }

    private fun deliverResult(valueHelpTexts: List<ValueHelpText>) {
        value = valueHelpTexts
    }
}
