/*
 * Lists the answers to one comment as a paged list of detailed objects or snippets, and can be
 * parcelled like the other sources. Each fetch loads the comment asynchronously, takes its answer
 * ids capped at the requested count and requests those objects. It then passes the pager to the
 * listener, with the comment stored under "ooi_id" in the pager's context data. Only comment
 * updates and deletes are listened for.
 */
package app.occupancy;

import android.content.IntentFilter;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Comment;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.paging.Pager;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public class CommentSource extends DataSource2 {

  /**
   * Id of the comment whose answers are listed; it is written after the parent's state when
   * parcelled.
   */
  @NonNull
  public final String commentId;

  public CommentSource(@NonNull String commentId) {
    super();

    this.commentId = commentId;
  }

  @Override
  @NonNull
  public DataSourceType getType() {
    return DataSourceType.COMMENT_ANSWERS;
  }

  @Override
  @NonNull
  public IntentFilter[] createIntentFilters() {
    return new IntentFilter[] {
        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.COMMENTS, "*"),
        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.COMMENTS, "*"),
    };
  }

  @Override
  public void fetchDetailed(@NonNull OAX oax, int startIndex, int maximumCount, @NonNull CachingOptions cachingOptions, @NonNull ResultListener<Pager<OoiDetailed>> listener) {
    // The answers can only be requested once the comment has arrived, because their ids come from
    // it. The helper takes maximumCount before startIndex.
    oax.contents().loadComment(commentId, cachingOptions)
        .async(comment -> loadDetailedForComment(oax, maximumCount, cachingOptions, startIndex, listener, comment));
  }

  @Override
  public void fetchSnippets(@NonNull OAX oax, int startIndex, int maximumCount, @NonNull CachingOptions cachingOptions, @NonNull ResultListener<Pager<OoiSnippet>> listener) {
    oax.contents().loadComment(commentId, cachingOptions)
        .async(comment -> loadSnippetsForComment(oax, maximumCount, cachingOptions, startIndex, listener, comment));
  }

  public final void loadDetailedForComment(@NonNull OAX oax, int maximumCount, CachingOptions cachingOptions, int startIndex, @NonNull ResultListener<Pager<OoiDetailed>> listener, Comment comment) {
    Pager<OoiDetailed> pager = oax.contents().loadOois(collectAnswerIds(comment, maximumCount), cachingOptions).pager(startIndex);
    // The whole comment object, not an id, is put under the "ooi_id" key.
    pager.getContextData().put("ooi_id", comment);

    listener.onResult(pager);
  }

  public final void loadSnippetsForComment(@NonNull OAX oax, int maximumCount, @NonNull CachingOptions cachingOptions, int startIndex, @NonNull ResultListener<Pager<OoiSnippet>> listener, Comment comment) {
    Pager<OoiSnippet> pager = oax.contents().loadOoiSnippets(collectAnswerIds(comment, maximumCount), cachingOptions).pager(startIndex);
    pager.getContextData().put("ooi_id", comment);

    listener.onResult(pager);
  }

  // A count of -1 keeps all answer ids
  @NonNull
  public final List<String> collectAnswerIds(Comment comment, int maximumCount) {
    // A null comment gives an empty list, so the later request carries no ids.
    List<String> answerIds = comment != null ? CollectionUtils.asIdList(comment.getAnswers()) : new ArrayList<>();

    if (maximumCount != -1) {
      // Example: with 4 answers, a count of 2 keeps the first two ids and a count of 9 keeps all
      // four. Counts below -1 make subList throw.
      answerIds = answerIds.subList(0, Math.min(maximumCount, answerIds.size()));
    }

    return answerIds;
  }

  // Parcelable

  @NonNull
  public static final Parcelable.Creator<CommentSource> CREATOR = new Parcelable.Creator<CommentSource>() {
    @Override
    public CommentSource createFromParcel(@NonNull Parcel source) {
      // One leading int is consumed and not used before the constructor reads the parent's state
      // and then the comment id.
      source.readInt(); // Ignore
      return new CommentSource(source);
    }

    @Override
    public CommentSource[] newArray(int size) {
      return new CommentSource[size];
    }
  };

  @Override
  public void writeToParcel(@NonNull Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeString(commentId);
  }

  public CommentSource(@NonNull Parcel parcel) {
    super(parcel);

    commentId = parcel.readString();
  }
}
