/*
 * Binds a task snippet onto a card. After the base binding, handle sets an open-task indicator
 * icon and text, the last-modified date, the author name and a teaser capped at three lines. The
 * date and the author name each appear together with a companion label view, and both views of a
 * pair collapse when their value is missing. Community rating is always reported as absent.
 * refreshLayout trims the teaser by one line for each time hideIfOutsideParent returns true, the
 * same way the knowledge page holder does.
 */
package app.snippet.view;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.gozo.R;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.TaskSnippet;

import app.extensions.ViewExtensionsKt;

public class TaskSnippetHolder extends BaseSnippetCard {

	public final TextView openTasksView;
	public final TextView lastModifiedDateView;
	public final TextView lastModifiedView;
	public final TextView teaserView;
	public final TextView createdByNameView;
	public final TextView createdByView;

	public TaskSnippetHolder(@NonNull ConstraintLayout layout) {
		super(layout);

		openTasksView = layout.findViewById(R.id.text_open_tasks);
		lastModifiedDateView = layout.findViewById(R.id.text_last_modified_date);
		lastModifiedView = layout.findViewById(R.id.text_last_modified);
		teaserView = layout.findViewById(R.id.text_teaser);
		createdByNameView = layout.findViewById(R.id.text_created_by_name);
		createdByView = layout.findViewById(R.id.text_created_by);
	}

	@Override
	public void handle(@NonNull TaskSnippet snippet) {
		super.handle(snippet);

		// One isOpen flag chooses both the left icon and the text: a red circle for open tasks and
		// a green one otherwise. The three zeros leave the other sides without a drawable.
		openTasksView.setCompoundDrawablesWithIntrinsicBounds(
			snippet.isOpen() ? R.drawable.ic_circle_red : R.drawable.ic_circle_green,
			0, 0, 0);
		openTasksView.setText(context.getString(snippet.isOpen() ? R.string.openTasks : R.string.no_open_tasks));

		// A null meta or a null timestamp gives null here. That sends control to the branch that
		// hides both date views.
		String lastModified = snippet.getMeta() != null && snippet.getMeta().getTimestamp() != null ?
			snippet.getMeta().getTimestamp().getLastModifiedAt() : null;

		// The date and its label view lastModifiedView always change visibility together, so the
		// label never shows without a date.
		if (lastModified != null) {
			lastModifiedDateView.setVisibility(View.VISIBLE);
			lastModifiedView.setVisibility(View.VISIBLE);
			lastModifiedDateView.setText(
				dateFormatter.parseDate(lastModified).format(131092)
			);
		} else {
			lastModifiedDateView.setVisibility(View.GONE);
			lastModifiedView.setVisibility(View.GONE);
		}

		// This follows the same null chain through meta and author. A missing author hides both
		// the name and its label view createdByView.
		final String createdByUserName = snippet.getMeta() != null && snippet.getMeta().getAuthor() != null ?
			snippet.getMeta().getAuthor().getName() : null;

		if (createdByUserName != null) {
			createdByNameView.setVisibility(View.VISIBLE);
			createdByView.setVisibility(View.VISIBLE);
			createdByNameView.setText(createdByUserName);
		} else {
			createdByNameView.setVisibility(View.GONE);
			createdByView.setVisibility(View.GONE);
		}

		if (teaserView != null) {
			// The cap goes back to three on every bind because refreshLayout may have lowered
			// maxLines for an earlier snippet.
			teaserView.setMaxLines(3);
		}

		setTextOrHide(teaserView, snippet.getTeaserText());
	}

	@Override
	public boolean hasCommunityRating(OoiSnippet snippet) {
		return false;
	}

	@Override
	public void refreshLayout() {
		// Avoid only partially visible lines: reduce maxLines if the view moves below the parent's margin
		super.refreshLayout();
		if (teaserView != null && ViewExtensionsKt.hideIfOutsideParent(teaserView, layout)) {
			// For example, 3 becomes 2 and the teaser is shown again. At 1 line the result is 0,
			// so nothing is changed.
			final int maxLines = teaserView.getMaxLines() - 1;
			if (maxLines > 0) {
				teaserView.setMaxLines(maxLines);
				setVisibilityIfChanged(teaserView, View.VISIBLE);
			}
		}
	}
}
