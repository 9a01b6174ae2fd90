/*
 * Fills the comment part of a list row: the body text, a star rating when the comment has a
 * positive assessment, and a "done on" line when an experience date is set. It runs as the
 * handle(Comment) overload that the base bind reaches after loading the thumbnails, and it reads
 * the date formatter that bind stored.
 */
package app.task.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.gozo.R;
import com.zendelix.sdk.objects.ooi.verbose.Comment;
import com.zendelix.showcase.framework.views.RatingView;

import app.duration.ResourceTextBuilder;

import app.ui.fragments.TextViewHelper;

public class CommentContent extends DetailedContent
{
  // region [ViewHolder]

  @Nullable
  public final RatingView ratingView;
  @Nullable
  public final TextView textView;
  @Nullable
  public final TextView doneAtView;

  // endregion

  public CommentContent(@NonNull ViewGroup view)
  {
    super(view);

    // These views are looked up once in the inflated comment content layout, and handle reuses
    // them on every bind.
    ratingView = view.findViewById(R.id.rating_view);
    textView = view.findViewById(R.id.text);
    doneAtView = view.findViewById(R.id.text_done_at);
  }

  @Override
  public void handle(@NonNull Comment comment)
  {
    super.handle(comment);

    String text;

    // The long text is used when present; a null texts object or a null long text falls back to
    // the teaser text.
    if (comment.getTexts() != null && comment.getTexts().getLong() != null) {
      text = comment.getTexts().getLong();
    } else {
      text = comment.getTeaserText();
    }

    textView.setVisibility(View.VISIBLE);
    TextViewHelper.setHtmlTextAndLinks(textView, text);

    // An assessment of zero or less hides the stars; an assessment of 4 shows a rating of 4.0.
    if (comment.getAssessment() > 0) {
      ratingView.setVisibility(View.VISIBLE);
      ratingView.setRating((float) comment.getAssessment());
    } else {
      ratingView.setVisibility(View.GONE);
    }

    if (comment.getExperiencedAt() != null) {
      doneAtView.setVisibility(View.VISIBLE);

      // Relies on bind having set dateFormatter before apply dispatches here; handle called directly on
      // a fresh instance would meet a null formatter.
      String dateString = dateFormatter
        .parseDate(comment.getExperiencedAt())
        .format(131092);

      doneAtView.setText(ResourceTextBuilder.createWithResource(doneAtView.getContext(), R.string.done_on).withValue(dateString).getText());
    } else {
      doneAtView.setVisibility(View.GONE);
    }
  }
}
