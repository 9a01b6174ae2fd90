/*
 * Binds a webcam snippet onto its card: the category line and a teaser text capped at two lines.
 * On each layout refresh where the teaser is reported hidden, refreshLayout lowers the cap by one
 * line and makes the teaser visible again, stopping at one line.
 */
package app.snippet.view;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.gozo.R;
import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet;

import app.extensions.ViewExtensionsKt;

/**
 * Snippet card for webcams.
 */
public class WebcamSnippetHolder extends BaseSnippetCard {

    public final TextView categoryText;
    public final TextView separatorText;
    public final TextView regionText;
    public final TextView teaserText;

    public WebcamSnippetHolder(final ConstraintLayout view) {
        super(view);

        categoryText = view.findViewById(R.id.text_category);
        separatorText = view.findViewById(R.id.text_separator);
        regionText = view.findViewById(R.id.text_region);
        teaserText = view.findViewById(R.id.text_teaser);
    }

    @Override
    public void handle(final WebcamSnippet snippet) {
        super.handle(snippet);

        setCategoryText(categoryText, separatorText, regionText, snippet);

        if (teaserText != null) {
            // The cap is reset to two lines on every bind, because refreshLayout may have lowered
            // it for an earlier snippet.
            teaserText.setMaxLines(2);
        }

        setTextOrHide(teaserText, snippet.getTeaserText());
    }

    @Override
    public void refreshLayout() {
        super.refreshLayout();

        // A layout without a teaser view has nothing to shrink.
        if (teaserText == null) {
            return;
        }

        boolean hidden = ViewExtensionsKt.hideIfOutsideParent(teaserText, layout);

        // Retry with one line less while the teaser does not fit
        if (hidden) {
            // Example: a hidden teaser at 2 lines drops to 1 and is shown again. If it is hidden
            // again at 1, newCount is 0, so it stays hidden. Each refresh call removes at most one
            // line.
            int newCount = teaserText.getMaxLines() - 1;
            if (newCount > 0) {
                teaserText.setMaxLines(newCount);
                setVisibilityIfChanged(teaserText, View.VISIBLE);
            }
        }
    }
}
