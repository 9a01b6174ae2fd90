/*
 * Edits a Comment through the edit LiveData supplied by the AsyncDataViewModel base. edit hands
 * the comment that observeForeverOnce delivers to updateComment, which copies it into a builder,
 * lets the caller's block change that builder and passes the built result to saveAndSet.
 * createLiveData makes that edit LiveData a CommentSyncStore.
 */
package app.viewmodel

import android.app.Application
import android.os.Bundle
import app.extensions.observeForeverOnce
import app.live.CommentSyncStore
import app.live.OoiEditLiveData
import com.zendelix.sdk.objects.ooi.verbose.Comment

class CommentEditViewModel(application: Application) : AsyncDataViewModel<Comment, Comment.Builder>(application) {

    override fun edit(block: (Comment.Builder, Comment) -> Unit) {
        editLiveData().observeForeverOnce { comment ->
            updateComment(block, comment)
        }
    }

    private fun updateComment(
        block: (Comment.Builder, Comment) -> Unit,
        comment: Comment?
    ) {
        // A null comment means there is nothing to edit, so the block never runs and nothing is
        // saved.
        comment ?: return

        val builder: Comment.Builder = comment.newBuilder()

        // Apply all changes
        block(builder, comment)

        editLiveData().saveAndSet(builder.build())
    }

    override fun createLiveData(
        application: Application,
        id: String?,
        fragmentArgs: Bundle?, initialArgs: Bundle?
    ): OoiEditLiveData<Comment> {
        return CommentSyncStore(application, id, initialArgs)
    }
}
