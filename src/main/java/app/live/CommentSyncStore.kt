/*
 * Binds Comment editing to the comments repository from RepositoryManager, passing null for both
 * the foreign repository and the intent-filter array, unlike the sibling stores here, which supply
 * filters.
 */
package app.live

import android.app.Application
import android.os.Bundle
import com.zendelix.sdk.api.sync.ForeignContentRepository
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder

class CommentSyncStore constructor(
    application: Application,
    ooiId: String?,
    initialArgs: Bundle?
) : OoiEditLiveData<Comment>(
    application,
    RepositoryManager.instance(application).comments,
    null as ForeignContentRepository<Comment>?,
    ooiId,
    initialArgs,
    null
) {

    /**
     * Runs block on a builder from data.newBuilder() and returns what that builder builds, so only
     * edits made through the passed builder reach the result.
     */
    override fun applyChanges(data: Comment, block: (OoiDetailedBuilder<*, *>) -> Unit): Comment {
        val builder = data.newBuilder()
        block(builder)

        return with(builder) {
            build()
        }
    }
}
