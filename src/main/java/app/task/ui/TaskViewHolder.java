/*
 * Binds one Task to a fixed set of detail views, starting with the shared handling in the
 * superclass and then filling in the title, the description and a group of closed-by, assignee and
 * due-date views. Inspections take their own early-returning branch. In that branch the closed-by
 * value view shows the inspection date instead. Other tasks split on whether they are open. Closed
 * tasks show who closed them, their source and when. Open tasks show their assignees. Every branch
 * sets the visibility, colour, typeface and click listener of the views it uses, so nothing from
 * an earlier call on the same views is left behind.
 */
package app.task.ui;

import app.units.format.FormatterFactory;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Priority;
import com.zendelix.gozo.R;
import com.zendelix.sdk.OAImage;
import com.zendelix.sdk.objects.ooi.Source;
import com.zendelix.sdk.objects.ooi.snippet.Ooi;
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Task;
import com.zendelix.sdk.utils.UriBuilder;

import java.util.List;

import androidx.core.content.ContextCompat;
import app.duration.ResourceTextBuilder;
import app.ui.fragments.TextViewHelper;
import app.extensions.OoiExtensionsKt;

public class TaskViewHolder extends DetailedContent {

  public final TextView titleView;
  public final TextView descriptionView;
  public final TextView closedByLabel;
  public final TextView closedByValue;
  public final TextView closedAtView;
  public final TextView dueAtLabel;
  public final TextView dueAtValue;
  public final ViewGroup closedBySourceLayout;
  public final ImageView closedBySourceIcon;
  public final TextView closedBySourceName;

  public TaskViewHolder(ViewGroup parent) {
    super(parent);

    // Looks up every child view once, in the constructor, so later calls to handle only set their
    // content and visibility.
    titleView = parent.findViewById(R.id.text_title);
    descriptionView = parent.findViewById(com.huawei.wearengine.R.id.text);
    closedByLabel = parent.findViewById(R.id.text_task_closed_by_label);
    closedByValue = parent.findViewById(R.id.text_task_closed_by_value);
    closedAtView = parent.findViewById(R.id.text_task_closed_by_date);
    closedBySourceLayout = parent.findViewById(R.id.layout_closed_by_source);
    closedBySourceIcon = parent.findViewById(R.id.closed_by_image_source);
    closedBySourceName = parent.findViewById(R.id.closed_by_text_source);
    dueAtLabel = parent.findViewById(R.id.text_task_due_at_label);
    dueAtValue = parent.findViewById(R.id.text_task_due_at_value);
  }

  @Override
  public void handle(Task task) {
    super.handle(task);

    String title = task.getTitle();
    // The title view is hidden for both a null and an empty title, so no blank row is left.
    if (title != null && !title.isEmpty()) {
      titleView.setVisibility(View.VISIBLE);
      titleView.setText(title);
    } else {
      titleView.setVisibility(View.GONE);
    }

    // Prefers the long text and falls back to the teaser text when the texts object or its long
    // text is null. An empty long text still counts as present and is used.
    String description = task.getTexts() != null && task.getTexts()
      .getLong() != null ? task.getTexts()
      .getLong() : task.getTeaserText();
    descriptionView.setVisibility(View.VISIBLE);
    TextViewHelper.setHtmlTextAndLinks(descriptionView, description);

    // Inspections reuse the closed-by value view to show their date. They return before the
    // due-date section, so that section's views are hidden here.
    if (OoiExtensionsKt.isInspection(task)) {
      closedByLabel.setVisibility(View.GONE);
      closedAtView.setVisibility(View.GONE);
      closedBySourceLayout.setVisibility(View.GONE);

      // Sets the plain styling and removes the click listener, which the closed-task branch may
      // have set on this view earlier.
      closedByValue.setTextColor(ContextCompat.getColor(closedByValue.getContext(), R.color.oa_black));
      closedByValue.setTypeface(null, Typeface.NORMAL);
      closedByValue.setOnClickListener(null);

      dueAtLabel.setVisibility(View.GONE);
      dueAtValue.setVisibility(View.GONE);

      if (task.getDateOfInspection() != null) {
        closedByValue.setVisibility(View.VISIBLE);
        String dateOfInspectionText = FormatterFactory.create(closedByValue.getContext()).createDateFormatter().parseDate(task.getDateOfInspection())
          .format(131092);
        closedByValue.setText(ResourceTextBuilder.createWithResource(closedByValue.getContext(), R.string.inspection_at)
          .withValue(dateOfInspectionText)
          .getText());
      } else {
        closedByValue.setVisibility(View.GONE);
      }

      return;
    }

    if (!task.isOpen()) {
      final UserSnippet closedBy = task.getClosedBy();
      // A closed task with a closer shows the closer's title as a bold, link-coloured value that
      // opens the author when tapped.
      if (closedBy != null) {
        closedByLabel.setVisibility(View.VISIBLE);
        closedByValue.setVisibility(View.VISIBLE);
        closedByLabel.setText(R.string.task_closedBY);
        closedByValue.setText(closedBy.getTitle());
        closedByValue.setTextColor(ContextCompat.getColor(closedByValue.getContext(), R.color.customer_colors__link));
        closedByValue.setTypeface(null, Typeface.BOLD);
        closedByValue.setOnClickListener(view -> onClosedByClick(closedBy, view));

        final Source source;

        if (closedBy.getMeta() != null) {
          source = closedBy.getMeta()
            .getSource();
        } else {
          source = null;
        }

        // The source row needs a source with a name. Its favicon is optional and only hides the
        // icon when missing.
        if (source == null || source.getName() == null) {
          closedBySourceLayout.setVisibility(View.GONE);
        } else {
          closedBySourceLayout.setVisibility(View.VISIBLE);
          closedBySourceName.setText(source.getName());

          final String faviconId;

          if (source.getFavicon() != null) {
            faviconId = source.getFavicon()
              .getId();
          } else {
            faviconId = null;
          }

          if (faviconId != null) {
            closedBySourceIcon.setVisibility(View.VISIBLE);
            // Loads the favicon through the superclass's glideRequests at low priority, so it does
            // not compete with more important images.
            glideRequests.load(OAImage.builder(faviconId)
                .build())
              .priority(Priority.LOW)
              .into(closedBySourceIcon);
          } else {
            closedBySourceIcon.setVisibility(View.GONE);
          }
        }
      } else {
        // With no closer, the value view goes back to plain styling with no listener, so an
        // earlier bind cannot leave a tappable link behind.
        closedByLabel.setVisibility(View.GONE);
        closedByValue.setVisibility(View.GONE);

        closedByValue.setTextColor(ContextCompat.getColor(closedByValue.getContext(), R.color.oa_black));
        closedByValue.setTypeface(null, Typeface.NORMAL);
        closedByValue.setOnClickListener(null);

        closedBySourceLayout.setVisibility(View.GONE);
      }

      // The closed date is shown independently of whether a closer is known.
      if (task.getClosedAt() != null) {
        closedAtView.setVisibility(View.VISIBLE);
        closedAtView.setText(FormatterFactory.create(closedAtView.getContext()).createDateFormatter().parseDate(task.getClosedAt())
          .format(131093));
      } else {
        closedAtView.setVisibility(View.GONE);
      }
    } else {
      // Open tasks are never tappable or styled as links, and they never show a closed date or a
      // source.
      closedByValue.setTextColor(ContextCompat.getColor(closedByValue.getContext(), R.color.oa_black));
      closedByValue.setTypeface(null, Typeface.NORMAL);
      closedByValue.setOnClickListener(null);
      closedAtView.setVisibility(View.GONE);
      closedBySourceLayout.setVisibility(View.GONE);

      List<? extends Ooi> assignees = task.getAssignees();
      if (assignees != null && !assignees.isEmpty()) {
        closedByLabel.setVisibility(View.VISIBLE);
        closedByValue.setVisibility(View.VISIBLE);
        closedByLabel.setText(R.string.assigned_persons);
        // Lists the assignees' titles joined with a comma separator under the assigned-persons
        // label.
        closedByValue.setText(UriBuilder.joinTokens(", ", assignees, Ooi::getTitle));
      } else {
        closedByLabel.setVisibility(View.GONE);
        closedByValue.setVisibility(View.GONE);
        closedByValue.setTextColor(ContextCompat.getColor(closedByValue.getContext(), R.color.oa_black));
        closedByValue.setOnClickListener(null);
      }
    }

    // Reached by open and closed tasks only. The due date shows both label and value, or hides
    // both together.
    if (task.getDueAt() != null) {
      dueAtLabel.setVisibility(View.VISIBLE);
      dueAtValue.setVisibility(View.VISIBLE);
      dueAtValue.setText(FormatterFactory.create(dueAtValue.getContext()).createDateFormatter().parseDate(task.getDueAt())
        .format(131092));
    } else {
      dueAtLabel.setVisibility(View.GONE);
      dueAtValue.setVisibility(View.GONE);
    }
  }

  /**
   * Does nothing unless an author listener is set. Otherwise it converts the closer snippet to an
   * author before reporting the tap.
   */
  private void onClosedByClick(UserSnippet closedBy, View view) {
    if (authorClickListener != null) {
      authorClickListener.onAuthorClicked(OoiExtensionsKt.toAuthor(closedBy));
    }
  }
}
