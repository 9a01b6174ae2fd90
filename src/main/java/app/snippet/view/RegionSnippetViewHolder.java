/*
 * Binds a region card: category and region sub text, then a three-line teaser that shows either
 * the protected-area restrictions on a light gray background or the plain teaser. A label marks a
 * region closed today or under a closure warning, in colours that follow dark mode. refreshLayout
 * gives up one teaser line per call when the teaser falls outside the card, and the card reports
 * no community rating.
 */
package app.snippet.view;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.core.content.ContextCompat;

import com.zendelix.gozo.R;
import com.zendelix.sdk.objects.ooi.Restriction;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.RegionSnippet;
import com.zendelix.sdk.utils.UriBuilder;
import com.zendelix.showcase.content.verbose.views.PropertyView;
import com.zendelix.showcase.framework.ViewLayoutUtils;

import app.extensions.ViewExtensionsKt;

/**
 * View holder implementation for a {@link RegionSnippet}.
 */
public class RegionSnippetViewHolder extends BaseSnippetCard {

    public final TextView categoryText;
    public final TextView separatorText;
    public final TextView regionText;
    public final TextView teaserText;
    public final PropertyView closedLabel;

    public RegionSnippetViewHolder(@NonNull ConstraintLayout layout) {
        super(layout);

        // The same view ids as the point-of-interest card, so both card kinds share the teaser and
        // closed-label handling.
        this.categoryText = layout.findViewById(R.id.text_category);
        this.separatorText = layout.findViewById(R.id.text_separator);
        this.regionText = layout.findViewById(R.id.text_region);
        this.teaserText = layout.findViewById(R.id.text_teaser);
        this.closedLabel = layout.findViewById(R.id.text_closed_label);
    }

    @Override
    public void handle(@NonNull RegionSnippet regionSnippet) {
        super.handle(regionSnippet);

        setCategoryText(categoryText, separatorText, regionText, regionSnippet);

        if (teaserText != null) {
            // Reset on every bind, because refreshLayout may have lowered the limit for an earlier
            // snippet.
            teaserText.setMaxLines(3);
        }
        // Set restrictions or teaser, depending on what is not empty
        // Restrictions: light gray background
        // Teaser: no background
        if (regionSnippet.getProtectedAreaInfo() != null && !regionSnippet.getProtectedAreaInfo().getRestrictions().isEmpty()) {
            // Restriction texts are joined with ", ", so two restrictions A and B read "A, B".
            String restrictions = UriBuilder.joinTokens(", ", regionSnippet.getProtectedAreaInfo().getRestrictions(), Restriction::getText);
            setTextOrHide(teaserText, restrictions);
            teaserText.setBackgroundColor(teaserText.getContext().getColor(R.color.oa_light_gray));
        } else {
            setTextOrHide(teaserText, regionSnippet.getTeaserText());
            // The background is cleared explicitly so that a reused holder does not keep the gray
            // restriction background.
            teaserText.setBackground(null);
        }

        if (regionSnippet.getProtectedAreaInfo() != null) {
            // Closed today takes priority over a closure warning. Background and text colours
            // depend on dark mode, and the dot colour does not. The flag comes last for a resource
            // label and fourth for a text label.
            if (regionSnippet.getProtectedAreaInfo().isClosedToday()) {
                closedLabel.setVisibility(View.VISIBLE);
                closedLabel.showResourceWithDot(
                        R.string.openTime_closed,
                        ContextCompat.getColor(context, ViewLayoutUtils.isDarkMode(context) ? R.color.oa_open_state_closed_background_dark_mode : R.color.oa_open_state_closed_background),
                        ContextCompat.getColor(context, ViewLayoutUtils.isDarkMode(context) ? R.color.oa_gray_f3 : R.color.oa_gray_27),
                        ContextCompat.getColor(context, R.color.oa_open_state_closed),
                        true
                );
            } else if (regionSnippet.getProtectedAreaInfo().isClosureWarning() && regionSnippet.getProtectedAreaInfo().closureWarningText() != null) {
                closedLabel.setVisibility(View.VISIBLE);
                closedLabel.showTextWithDot(
                        regionSnippet.getProtectedAreaInfo().closureWarningText(),
                        ContextCompat.getColor(context, ViewLayoutUtils.isDarkMode(context) ? R.color.oa_open_state_partly_closed_background_dark_mode : R.color.oa_open_state_partly_closed_background),
                        ContextCompat.getColor(context, ViewLayoutUtils.isDarkMode(context) ? R.color.oa_gray_f3 : R.color.oa_gray_27),
                        true,
                        ContextCompat.getColor(context, R.color.oa_open_state_partly_closed)
                );
            } else {
                closedLabel.setVisibility(View.GONE);
            }
        } else {
            closedLabel.setVisibility(View.GONE);
        }
    }

    @Override
    public void refreshLayout() {
        super.refreshLayout();

        if (teaserText != null) {
            boolean removed = ViewExtensionsKt.hideIfOutsideParent(teaserText, layout);
            if (removed) {
                // From the three-line limit set in handle, each call goes down by one line with no
                // further pass posted. When the limit would reach 0, the teaser stays hidden.
                int smallerMaxLines = teaserText.getMaxLines() - 1;
                if (smallerMaxLines > 0) {
                    teaserText.setMaxLines(smallerMaxLines);
                    setVisibilityIfChanged(teaserText, View.VISIBLE);
                }
            }
        }
    }

    @Override
    public boolean hasCommunityRating(@NonNull OoiSnippet ooiSnippet) {
        // Region cards always report no community rating.
        return false;
    }
}
