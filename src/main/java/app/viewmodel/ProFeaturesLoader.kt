/*
 * Publishes the pro-features value help texts, which may be null. refreshData requests them with
 * the UPDATE caching policy, and deliverResult stores the async result, null included, as value.
 */
package app.viewmodel

import android.app.Application
import app.live.BroadcastLiveData
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.platformdata.PlatformDataApi
import com.zendelix.sdk.objects.platformdata.ValueHelpText

class ProFeaturesLoader(application: Application) : BroadcastLiveData<List<ValueHelpText>?>(application, null) {

    override fun refreshData() {
        oax.platformDataX().loadValueHelpTexts(
            PlatformDataApi.ValueHelpTextType.PRO_FEATURES,
            CachingOptions.builder()
                .policy(CachingOptions.Policy.UPDATE)
                .build()
        ).async(::deliverResult)
    }

    private fun deliverResult(result: List<ValueHelpText>?) {
        value = result
    }
}
