/*
 * Binds an image snippet onto a card: after the base binding it shows the last-modified date, or
 * collapses that view when there is none, and it supplies a generic image title when the title is
 * still empty.
 */
package app.snippet.view;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.gozo.R;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;

public class ImageSnippetHolder extends BaseSnippetCard {

	public final TextView createdAtView;

	public ImageSnippetHolder(@NonNull ConstraintLayout layout) {
		super(layout);

		createdAtView = layout.findViewById(R.id.text_created_at);
	}

	@Override
	public void handle(@NonNull ImageSnippet snippet) {
		super.handle(snippet);

		// A missing meta or a missing timestamp gives null, and null collapses the date view in
		// the else branch.
		String lastModified = snippet.getMeta() != null && snippet.getMeta().getTimestamp() != null ?
			snippet.getMeta().getTimestamp().getLastModifiedAt() : null;

		if (lastModified != null) {
			createdAtView.setVisibility(View.VISIBLE);
			createdAtView.setText(dateFormatter
				.parseDate(lastModified)
				.format(131092));
		} else {
			createdAtView.setVisibility(View.GONE);
		}

		// This check runs after super.handle, so it sees the title the base binding set. Only a
		// null or empty title is replaced.
		if (titleView.getText() == null || titleView.getText().length() == 0) {
			titleView.setText(R.string.image);
		}
	}

}
