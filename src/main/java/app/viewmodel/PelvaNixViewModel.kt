/*
 * Holds at most one OOI detail source and one PelvaNix message source, and swaps them as the
 * visible snippet changes. observePelvaNix and loadOoi reuse the stored source only while it is
 * registered and its ids match; otherwise they unregister it and register a new one.
 * observeSnippet detaches the owner's observers and unregisters sources that no longer fit the
 * next snippet. It leaves the stale object in its field, so the next observe or load call sees it
 * as unregistered and replaces it.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import app.live.PelvaNixLiveData
import app.live.OoiDetailLiveData
import com.zendelix.sdk.objects.pelvanix.PelvaNixMessage
import com.zendelix.sdk.objects.ooi.snippet.PelvaNixSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

class PelvaNixViewModel(application: Application) : AndroidViewModel(application) {

    override fun onCleared() {
        super.onCleared()
        ooiSource?.unregister()

        beaconSource?.unregister()
    }

    fun observePelvaNix(beaconId: String, buddyId: String): LiveData<PelvaNixMessage?> =
        beaconSource?.takeIf {
            it.isRegistered() && it.beaconId == beaconId && it.buddyId == buddyId
        } ?: run {
            beaconSource?.unregister()
            PelvaNixLiveData(getApplication<Application>(), beaconId, buddyId).also {
                it.register()
                beaconSource = it
            }
        }

    fun observeSnippet(lifecycleOwner: LifecycleOwner, nextVisibleSnippet: OoiSnippet?) {
        ooiSource?.removeObservers(lifecycleOwner)
        beaconSource?.removeObservers(lifecycleOwner)

        if (nextVisibleSnippet == null || nextVisibleSnippet.id != ooiSource?.id) {
            ooiSource?.unregister()
        }

        // Only an OtherSnippet carrying PelvaNixSnippetData yields ids; any other snippet gives
        // null to null, which differs from a live beacon source's ids and so unregisters it below.
        val (beaconId, buddyId) = (nextVisibleSnippet as? OtherSnippet)
            ?.data
            ?.let { (it as? PelvaNixSnippetData)?.pelvaNix }
            ?.let { it.id to it.message?.buddy?.id }
            ?: (null to null)

        if (nextVisibleSnippet == null || beaconId != beaconSource?.beaconId || buddyId != beaconSource?.buddyId) {
            beaconSource?.unregister()
        }
    }

    /**
     * Only the id is compared when reusing the source, so a different type with the same id
     * returns the existing one.
     */
    fun loadOoi(id: String, type: OoiType?): LiveData<OoiDetailed?> =
        ooiSource?.takeIf { it.isRegistered() && it.id == id }
            ?: run {
                ooiSource?.unregister()
                OoiDetailLiveData(getApplication<Application>(), id, type).also {
                    it.register()
                    ooiSource = it
                }
            }

    private var ooiSource: OoiDetailLiveData? = null
    private var beaconSource: PelvaNixLiveData? = null
}
