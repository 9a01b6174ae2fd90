package app.review

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.android.play.core.ktx.launchReview
import com.google.android.play.core.ktx.requestReview
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory
import com.zendelix.gozo.R
import kotlinx.coroutines.launch

/**
 * Mechanism:
 * - ViewModel presents the In App Review prompt.
 *
 * Scoping:
 * - Use the current FragmentActivity above the Fragment to share across Fragments.
 * - Thus [requestReview] does not start another request while one is in progress. See internal [requesting] state.
 *
 * Requests the ReviewInfo when initializing.
 */

internal class InAppReviewViewModel(app: Application) : AndroidViewModel(app) {

    private val reviewRequestsEnabled: Boolean = app.resources.getBoolean(R.bool.app_store_review_requests__enabled)

    private val requesting = MutableLiveData(false)

    private var reviewInfo: ReviewInfo? = null

    init {
        // ReviewInfo is fetched ahead of time so that a later request can launch the prompt
        // without waiting; any failure leaves it null.
        viewModelScope.launch {
            reviewInfo = try {
                val reviewManager = ReviewManagerFactory.create(app)
                reviewManager.requestReview()
            } catch (t: Throwable) {
                null
            }
        }
    }

    /**
     * This method does nothing, if In App Reviews are not enabled.
     *
     * Use [LiveData.observe] to subscribe for the results.
     */
    fun requestReview(activity: Activity): LiveData<Boolean> {

        if (!reviewRequestsEnabled) {
            requesting.value = false
            return requesting
        }

        // Request in progress.
        if (requesting.value == true) return requesting
        requesting.value = true

        viewModelScope.launch {
            val reviewManager = ReviewManagerFactory.create(getApplication<Application>())

            // Retries the fetch when the one from init failed or has not finished yet.
            if (reviewInfo == null) {
                reviewInfo = try {
                    reviewManager.requestReview()
                } catch (t: Throwable) {
                    null
                }
            }
            // With no ReviewInfo the prompt is skipped, but requesting is still reset below so
            // observers dismiss.
            reviewInfo?.also { info ->
                try {
                    reviewManager.launchReview(activity, info)
                } catch (t: Throwable) {
                }
            }

            // Always set back to false, so the dialog is never left open after the launch
            // completes or is skipped.
            requesting.value = false
        }

        return requesting
    }

}
