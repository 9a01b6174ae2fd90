/*
 * Backs a tour detail screen: it picks plans or routes live data for the tour, applies builder
 * edits and regenerates the tour description. refreshTour sets loading and takes the tour from the
 * live data. It then has NavigationUtils build a description asynchronously. onDescriptionReady
 * clears loading and copies the title, texts, labels and properties back through update, which
 * saves the rebuilt tour.
 */
package app.viewmodel

import android.app.Application
import android.os.Bundle
import app.extensions.observeForeverOnce
import app.live.OoiEditLiveData
import app.live.PlansTourLiveData
import app.live.RoutesTourLiveData
import com.zendelix.navigation.NavigationUtils
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.ToursRepository
import com.zendelix.sdk.api.sync.isAllowedToSync
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.OAApplication

class TourDetailViewModel(application: Application)
    : AsyncDataViewModel<Tour, Tour.Builder>(application) {

    /**
     * Returns a copy marked as allowed to sync when the current tour is not, and null when no
     * change is needed.
     */
    override fun prepareForSync(current: Tour): Tour? {
        if (!current.isAllowedToSync) {
            return current.newBuilder()
                .isAllowedToSync(true)
                .build()
        }
        return null
    }

    override fun createLiveData(application: Application, id: String?, fragmentArgs: Bundle?, initialArgs: Bundle?): OoiEditLiveData<Tour> {
        // The type comes from the fragment argument first, then from the repository holding the
        // id, and falls back to PLANS when both give null; for example, no argument and a null id
        // yield PLANS.
        val type = Repository.Type.fromIdentifier(fragmentArgs?.getString("arg_repository_type"))
            ?: when (id != null) {
                true -> ToursRepository.concreteRepositoryById(application, id)?.type
                false -> null
            } ?: Repository.Type.PLANS

        return when (type) {
            Repository.Type.PLANS -> PlansTourLiveData(application, id, initialArgs)

            else -> RoutesTourLiveData(application, id, initialArgs)
        }
    }

    override fun update(block: (Tour.Builder, Tour) -> Unit) {
        observeForeverOnce(liveData) { tour ->
            if (tour == null) {
                return@observeForeverOnce
            }
            tour.newBuilder()
                .apply {
                    block(this, tour)
                }
                .also {
                    liveData.saveAndSet(it.build())
                }
        }
    }

    fun refreshTour(addTimeToTitle: Boolean = true, forceUpdate: Boolean = true) {
        loading.value = true

        observeForeverOnce(liveData) {
            createTourDescription(
                tour = it,
                addTimeToTitle = addTimeToTitle,
                forceUpdate = forceUpdate,
            )
        }
    }

    private fun createTourDescription(tour: Tour?, addTimeToTitle: Boolean, forceUpdate: Boolean) {
        NavigationUtils.createDescription(
            oax,
            tour,
            OAApplication.getAppConfig(getApplication())?.isDebugMode() ?: false,
            addTimeToTitle,
            forceUpdate
        )
            .async(this::onDescriptionReady)
    }

    private fun onDescriptionReady(detailed: OoiDetailed?) {
        // Loading is cleared before the type check, so a null or non-tour result still ends the
        // loading state.
        loading.value = false

        if (detailed !is Tour) {
            return
        }

        update { builder, _ ->
            builder.title(detailed.title)
                .texts(detailed.texts)
                .labels(detailed.labels)
                .properties(detailed.properties)
        }
    }
}
