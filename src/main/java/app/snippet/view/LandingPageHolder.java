/*
 * Binds a landing page snippet card whose teaser is capped at three lines. When a layout pass
 * finds the teaser outside the card, it shrinks the teaser one line at a time.
 */
package app.snippet.view;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.gozo.R;
import com.zendelix.sdk.objects.ooi.snippet.LandingPageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;

import app.extensions.ViewExtensionsKt;

/**
 * ViewHolder for {@link LandingPageSnippet} items.
 */
public class LandingPageHolder extends BaseSnippetCard {

    public final TextView teaserText;

    public LandingPageHolder(ConstraintLayout layout) {
        super(layout);

        teaserText = layout.findViewById(R.id.text_teaser);
    }

    @Override
    public void handle(final LandingPageSnippet poiSnippet) {
        super.handle(poiSnippet);

        if (teaserText != null) {
            // The limit is reset to three on every bind, since refreshLayout may have lowered it
            // for an earlier item.
            teaserText.setMaxLines(3);
        }
        setTextOrHide(teaserText, poiSnippet.getTeaserText());
    }

    @Override
    public boolean hasCommunityRating(OoiSnippet detailed) {
        return false;
    }

    @Override
    public void refreshLayout() {
        super.refreshLayout();
        if (teaserText != null) {
            boolean hiddenTeaser = ViewExtensionsKt.hideIfOutsideParent(teaserText, layout);
            // If the overflowing teaser has more than one line left, it loses one line and is
            // shown again; at one line it stays hidden. Example: a three-line teaser that
            // overflows drops to two lines and becomes visible.
            if (hiddenTeaser) {
                int maxLines = teaserText.getMaxLines();
                if (maxLines - 1 > 0) {
                    teaserText.setMaxLines(maxLines - 1);
                    setVisibilityIfChanged(teaserText, View.VISIBLE);
                }
            }
        }
    }
}
