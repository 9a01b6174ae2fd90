/*
 * Binds a point-of-interest card: category and region sub text, a teaser of up to two lines, and
 * an open-state label. refreshLayout gives up one teaser line per call when the teaser falls
 * outside the card, and hides the label when it falls outside.
 */
package app.snippet.view;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.gozo.R;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.snippet.PoiSnippet;
import com.zendelix.showcase.content.verbose.views.PropertyView;

import app.extensions.ViewExtensionsKt;

/**
 * View holder implementation for a {@link PoiSnippet}.
 */
public class PoiSnippetViewHolder extends BaseSnippetCard {

    public final TextView categoryText;
    public final TextView separatorText;
    public final TextView regionText;
    public final TextView teaserText;
    public final PropertyView closedLabel;

    /**
     * An id missing from the layout yields null; the teaser is null-checked before use.
     */
    public PoiSnippetViewHolder(@NonNull ConstraintLayout layout) {
        super(layout);

        this.categoryText = layout.findViewById(R.id.text_category);
        this.separatorText = layout.findViewById(R.id.text_separator);
        this.regionText = layout.findViewById(R.id.text_region);
        this.teaserText = layout.findViewById(R.id.text_teaser);
        this.closedLabel = layout.findViewById(R.id.text_closed_label);
    }

    @Override
    public void handle(@NonNull PoiSnippet poiSnippet) {
        super.handle(poiSnippet);

        setCategoryText(categoryText, separatorText, regionText, poiSnippet);

        if (teaserText != null) {
            // Reset on every bind, because refreshLayout may have lowered the limit for an earlier
            // snippet.
            teaserText.setMaxLines(2);
        }
        setTextOrHide(teaserText, poiSnippet.getTeaserText());

        OpenState openState = poiSnippet.getOpenState();
        // The string resource passed is the label text for a place that is open today.
        showOpenStateLabel(closedLabel, openState, R.string.openTime_todayOpened);
    }

    @Override
    public void refreshLayout() {
        super.refreshLayout();

        if (teaserText != null) {
            // A call only tries again with one line fewer; from two lines it goes to one. When the
            // limit would reach 0, the teaser stays hidden. No further pass is posted.
            boolean removed = ViewExtensionsKt.hideIfOutsideParent(teaserText, layout);
            if (removed) {
                int smallerMaxLines = teaserText.getMaxLines() - 1;
                if (smallerMaxLines > 0) {
                    teaserText.setMaxLines(smallerMaxLines);
                    setVisibilityIfChanged(teaserText, View.VISIBLE);
                }
            }
        }

        ViewExtensionsKt.hideIfOutsideParent(closedLabel, layout);
    }
}
