/*
 * Fills a story card with a category line, where the separator and region slot show the story's
 * last-modified date, and a teaser of at most three lines. On each layout change refreshLayout
 * checks the teaser. If it spills outside the card, it drops one line and shows the teaser again,
 * and the next layout pass repeats the check until it fits or would reach zero lines.
 */
package app.snippet.view;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.gozo.R;
import com.zendelix.sdk.objects.ooi.snippet.StorySnippet;

import app.extensions.ViewExtensionsKt;

/**
 * Card for {@link StorySnippet}s
 */
public class StorySnippetCard extends BaseSnippetCard {

    public final TextView categoryView;
    public final TextView separatorView;
    public final TextView regionView;
    public final TextView teaserView;

    public StorySnippetCard(ConstraintLayout layout) {
        super(layout);

        categoryView = layout.findViewById(R.id.text_category);
        separatorView = layout.findViewById(R.id.text_separator);
        regionView = layout.findViewById(R.id.text_region);
        teaserView = layout.findViewById(R.id.text_teaser);
    }

    @Override
    public void handle(@NonNull final StorySnippet snippet) {
        super.handle(snippet);

        setCategoryText(categoryView, separatorView, regionView, snippet);

        if (teaserView != null) {
            // Reset to three lines on every bind because refreshLayout lowers this value.
            teaserView.setMaxLines(3);
        }
        setTextOrHide(teaserView, snippet.getTeaserText());
    }

    @Override
    public void refreshLayout() {
        super.refreshLayout();

        // Starting from 3 lines, an overflow shows 2 and then 1. When one line still overflows,
        // maxLines would be 0, so the teaser stays hidden.
        if ((teaserView != null) && ViewExtensionsKt.hideIfOutsideParent(teaserView, layout)) {
            // Show one line less and check again
            int maxLines = teaserView.getMaxLines() - 1;

            if (maxLines > 0) {
                teaserView.setMaxLines(maxLines);
                setVisibilityIfChanged(teaserView, View.VISIBLE);
            }
        }
    }
}
