package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.filter.FilterSuggestionItem
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.filter.TrackStatsFilterQuery
import com.zendelix.sdk.objects.community.UserStatsAnswer
import com.zendelix.sdk.objects.community.UserStatsGraphAnswer
import com.zendelix.sdk.objects.filter.FilterSuggestion
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.sdk.objects.community.share.ShareableImage
import java.io.File

/**
 * The user's track statistics and graphs for the current filter; every filter change loads both
 * again. The time range suggestions come from the first answer.
 */
class UserStatsViewModel(application: Application) : AndroidViewModel(application) {

    /** A statistics image written for sharing, or the failure to write it. */
    class ShareResult(val status: Status, val file: File?, val shareText: String?) {
        enum class Status { SUCCESS, ERROR }
    }

    private val oax = OAX(application)
    private var filterQuery: TrackStatsFilterQuery = TrackStatsFilterQuery.builder().build()
    private val stats = MutableLiveData<UserStatsAnswer?>()
    private val graph = MutableLiveData<UserStatsGraphAnswer?>()
    private val timeRanges = MutableLiveData<List<FilterSuggestionItem>?>()
    private val imageResult = MutableLiveData<ShareResult?>()

    /** Whether the screen was opened to share, kept across configuration changes. */
    var isShareModuleRequested = false

    val statsAnswer: LiveData<UserStatsAnswer?> get() = stats.also { if (it.value == null) load() }
    val graphAnswer: LiveData<UserStatsGraphAnswer?> get() = graph
    val timeRangeFilters: LiveData<List<FilterSuggestionItem>?> get() = timeRanges

    fun getFilterQuery(): TrackStatsFilterQuery = filterQuery

    fun imageResultOf(): MutableLiveData<ShareResult?> = imageResult

    private val shareable = MutableLiveData<ShareableImage?>()

    /** The last loaded shareable statistics image, and the size it was loaded in. */
    val shareableImage: LiveData<ShareableImage?> get() = shareable
    var imageSize: ShareableImage.Size? = null
        private set

    fun applyShareableImage(image: ShareableImage?) {
        shareable.value = image
    }

    fun applyImageSize(size: ShareableImage.Size) {
        imageSize = size
    }

    fun setSelectedCategories(categoryIds: Set<String>?) = update(filterQuery.newBuilder().categories(categoryIds).build())

    fun applyFilterSuggestion(suggestion: FilterSuggestion?) = update(filterQuery.newBuilder().apply(suggestion).build())

    /** Sets the parameter [paramName] of the filter [key]; without a name or value the filter is removed. */
    fun setParameter(key: String, paramName: String?, paramValue: String?) {
        val builder = filterQuery.newBuilder().remove(key)
        if (paramName != null && paramValue != null) builder.set(paramName, paramValue)
        update(builder.build())
    }

    /** Limits [key] to the time from [from] to [to] (milliseconds); without both it is removed. */
    fun setDateRange(key: String, from: Long?, to: Long?) {
        val builder = filterQuery.newBuilder()
        if (from == null && to == null) builder.remove(key)
        else builder.set(key, from?.let { TimestampUtils.iso8601Timestamp(it) }, to?.let { TimestampUtils.iso8601Timestamp(it) })
        update(builder.build())
    }

    private fun update(query: TrackStatsFilterQuery) {
        filterQuery = query
        load()
    }

    private fun load() {
        val query = filterQuery
        oax.community().filter().findTrackStats(query).async { answer ->
            if (query !== filterQuery) return@async
            if (timeRanges.value == null) timeRanges.value = answer?.filterSuggestions.orEmpty().map { FilterSuggestionItem(it) }
            stats.value = answer
        }
        oax.community().filter().findTrackStatsGraph(query).async { answer ->
            if (query === filterQuery) graph.value = answer
        }
    }

    override fun onCleared() {
        super.onCleared()
        oax.cancel()
    }
}
