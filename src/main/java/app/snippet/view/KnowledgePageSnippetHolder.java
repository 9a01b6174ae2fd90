/*
 * Binds a knowledge page snippet by running the base binding and then setting the teaser with a
 * cap of three lines. It reports that there is no community rating. After the base refresh,
 * refreshLayout takes one line off the teaser each time hideIfOutsideParent returns true for it,
 * down to a single line.
 */
package app.snippet.view;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.gozo.R;
import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;

import app.extensions.ViewExtensionsKt;

public class KnowledgePageSnippetHolder extends BaseSnippetCard {

	public final TextView teaserView;

	public KnowledgePageSnippetHolder(@NonNull ConstraintLayout layout) {
		super(layout);

		teaserView = layout.findViewById(R.id.text_teaser);
	}

	@Override
	public void handle(@NonNull KnowledgePageSnippet snippet) {
		super.handle(snippet);

		if (teaserView != null) {
			// The cap goes back to three on every bind because refreshLayout lowers maxLines on
			// this same view. Without the reset, a reduced cap would carry over to the next
			// snippet bound here.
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
			// For example, a true result at 3 lines gives 2 and shows the teaser again. At 1 line
			// the result is 0, so the view stays as hideIfOutsideParent left it.
			final int maxLines = teaserView.getMaxLines() - 1;
			if (maxLines > 0) {
				teaserView.setMaxLines(maxLines);
				setVisibilityIfChanged(teaserView, View.VISIBLE);
			}
		}
	}
}
