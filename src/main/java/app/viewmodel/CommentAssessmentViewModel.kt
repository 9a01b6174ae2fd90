/*
 * Serves a live assessment value for one ooi id at a time, read from the comments repository.
 * assessmentFor keeps a single id-to-live-data pair. Asking again for the same id returns the
 * cached live data, while a new id unregisters the old one and builds and registers a fresh one.
 * Each refresh reads the assessment pair for the id and wraps it in an Assessment. onCleared stops
 * the cached live data by unregistering it.
 */
package app.viewmodel

import android.app.Application
import android.content.IntentFilter
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.live.BroadcastLiveData
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager

class CommentAssessmentViewModel(application: Application) : AndroidViewModel(application) {

    private var cachedAssessment: Pair<String, BroadcastLiveData<Assessment>>? = null

    /**
     * Both fields are nullable because a missing repository result is posted as Assessment(null,
     * null) rather than as a null value.
     */
    class Assessment(val id: String?, val assessment: Double?)

    override fun onCleared() {
        super.onCleared()

        cachedAssessment?.let { (_, liveData) -> liveData.unregister() }
    }

    fun assessmentFor(ooiId: String): LiveData<Assessment> {
        // The live data is rebuilt when nothing is cached yet or when the cached pair belongs to a
        // different id.
        if (cachedAssessment == null || cachedAssessment?.first != ooiId) {
            cachedAssessment?.let { (_, liveData) -> liveData.unregister() }

            val broadcastFilters = arrayOf(
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),

                    Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.COMMENTS, "*"),
                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.COMMENTS, "*"),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.COMMENTS, "*"),
            )

            val newLiveData = object : BroadcastLiveData<Assessment>(getApplication(), broadcastFilters) {
                override fun refreshData() {
                    oax.util().block { loadAssessment(this@CommentAssessmentViewModel, ooiId) }
                            .async(::postAssessment)
                }

                private fun loadAssessment(viewmodel: CommentAssessmentViewModel, ooiId: String): Pair<String, Double>? {
                    return RepositoryManager.instance(viewmodel.getApplication<Application>())
                            .comments
                            .getAssessmentFor(ooiId)
                }

                private fun postAssessment(result: Pair<String, Double>?) {
                    setValue(Assessment(result?.first, result?.second))
                }
            }
            newLiveData.register()

            cachedAssessment = (ooiId to newLiveData)

            return newLiveData
        } else {
            return cachedAssessment!!.second
        }
    }
}
