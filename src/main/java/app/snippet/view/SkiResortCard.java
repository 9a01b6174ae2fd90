/*
 * Fills a ski resort card with the open percentage or a closed or not-available label, the total
 * snowfall at the top, and the open-to-total lift count. The handler first runs the base rating
 * and distance display and uses the formatters set in bindSnippet, so bindSnippet must come first.
 * refreshLayout runs on each layout change. It widens the guideline step by step while the
 * snowfall label is cut off, resets it when the label is hidden or out of bounds, and hides views
 * that fall outside the layout.
 */
package app.snippet.view;

import android.text.Layout;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import androidx.core.content.ContextCompat;

import com.zendelix.gozo.R;
import com.zendelix.sdk.objects.ooi.LiftsInfo;
import com.zendelix.sdk.objects.ooi.SnowInfo;
import com.zendelix.sdk.objects.ooi.snippet.SkiResortSnippet;
import com.zendelix.showcase.framework.views.PercentageView;

import units.UnitFormat;

import app.extensions.ViewExtensionsKt;

public class SkiResortCard extends BaseSnippetCard {

    /**
     * handle uses these views without null checks, so the layout must contain all of them;
     * refreshLayout null-checks them anyway.
     */
    public final PercentageView percentageView;
    public final TextView percentageTextView;
    public final TextView closedLabelView;
    public final TextView snowfallTextView;
    public final TextView liftsTextView;
    public final TextView liftsLabelView;
    public final TextView snowfallLabelView;
    public final View guidelineView;

    public SkiResortCard(ConstraintLayout layout) {
        super(layout);

        percentageView = layout.findViewById(R.id.percentage_view);
        percentageTextView = layout.findViewById(R.id.text_percentage);
        closedLabelView = layout.findViewById(R.id.label_closed);
        snowfallTextView = layout.findViewById(R.id.text_snowfall);
        liftsTextView = layout.findViewById(R.id.text_lifts);
        liftsLabelView = layout.findViewById(R.id.label_lifts);
        snowfallLabelView = layout.findViewById(R.id.label_snowfall);
        guidelineView = layout.findViewById(R.id.guideline);
    }

    @Override
    public void handle(@NonNull final SkiResortSnippet snippet) {
        // Shows the rating and distance before the resort-specific views.
        super.handle(snippet);

        // Everything is reset to the open layout first, so state from a previous bind of this card
        // is cleared before the switch adjusts it.
        closedLabelView.setVisibility(View.INVISIBLE);
        percentageView.setVisibility(View.VISIBLE);
        percentageTextView.setVisibility(View.VISIBLE);
        snowfallTextView.setVisibility(View.VISIBLE);
        liftsTextView.setVisibility(View.VISIBLE);
        liftsLabelView.setVisibility(View.VISIBLE);
        snowfallLabelView.setVisibility(View.VISIBLE);

        // The open state must not be null, since switching on a null enum throws.
        switch (snippet.getOpenState()) {
            // Opened and partly opened resorts share the percentage display, for example a bar and
            // the text for 60 percent open.
            case OPENED:
            case PARTLY_OPENED:
                closedLabelView.setVisibility(View.INVISIBLE);
                percentageView.setVisibility(View.VISIBLE);
                percentageTextView.setVisibility(View.VISIBLE);
                percentageView.setPercentage(snippet.getOpenPercent());
                percentageTextView.setText(createFormatter(R.string.snippet_open_percent)
                        .withValue(percentFormatter.setPercentage(snippet.getOpenPercent()).format())
                        .getText());
                break;
            case CLOSED:
                closedLabelView.setVisibility(View.VISIBLE);
                percentageView.setVisibility(View.INVISIBLE);
                percentageTextView.setVisibility(View.INVISIBLE);
                closedLabelView.setText(R.string.openTime_closed);
                closedLabelView.setTextColor(ContextCompat.getColor(closedLabelView.getContext(), R.color.oa_white));
                closedLabelView.setBackgroundColor(ContextCompat.getColor(closedLabelView.getContext(), R.color.background_color_closed));
                break;
            // An unknown state reuses the closed label slot but shows the not-available
            // abbreviation on light gray.
            case UNKNOWN:
                closedLabelView.setVisibility(View.VISIBLE);
                percentageView.setVisibility(View.INVISIBLE);
                percentageTextView.setVisibility(View.INVISIBLE);
                closedLabelView.setText(R.string.abbreviation_not_available);
                closedLabelView.setTextColor(ContextCompat.getColor(closedLabelView.getContext(), android.R.color.primary_text_light));
                closedLabelView.setBackgroundColor(ContextCompat.getColor(closedLabelView.getContext(), R.color.oa_light_gray));
                break;
        }

        SnowInfo snowInfo = snippet.getSnowInfo();
        // A missing or zero snowfall is shown as 0 formatted as snow depth, so the unit stays
        // visible instead of the text being empty.
        if (snowInfo != null && snowInfo.getSnowfallTotalTop() > 0) {
            snowfallTextView.setText(altitudeFormatter.formatSnowWhole(snowInfo.getSnowfallTotalTop()));
        } else {
            snowfallTextView.setText(distanceFormatter.setDistanceMeters(0.0).setFormatType(UnitFormat.DEPTH_OF_SNOW).format());
        }

        LiftsInfo liftsInfo = snippet.getLiftsInfo();
        // With 5 of 12 lifts open, the template gets 5 as its first value and 12 as its second. A
        // missing lift info or a total of zero shows the not-available abbreviation.
        if (liftsInfo != null && liftsInfo.getTotal() > 0) {
            liftsTextView.setText(createFormatter(R.string.rate_first_second)
                    .withFirst(formatNumber(liftsInfo.getOpen()))
                    .withSecond(formatNumber(liftsInfo.getTotal()))
                    .getText());
        } else {
            liftsTextView.setText(R.string.abbreviation_not_available);
        }
    }

    @Override
    public void refreshLayout() {
        super.refreshLayout();

        if (snowfallLabelView != null) {
            // The guideline is adjusted only when the snowfall label stayed inside the layout and
            // is visible.
            if (!ViewExtensionsKt.hideIfOutsideParent(snowfallLabelView, layout) && (snowfallLabelView.getVisibility() == View.VISIBLE)) {
                if (guidelineView != null) {
                    // Move the guideline further when the snowfall label gets ellipsized
                    Layout textLayout = snowfallLabelView.getLayout();
                    if (textLayout != null && textLayout.getEllipsisCount(0) > 0) {
                        // The current percent is clamped to at least 0.3. While it is below 0.6 it
                        // grows by 0.1, so repeated layout passes move it from 0.3 to 0.4, then
                        // 0.5, then about 0.6, or stop earlier once the label's first line is no
                        // longer cut off. Applying the set lays the layout out again, which runs
                        // this check again.
                        float guidePercent = Math.max(((ConstraintLayout.LayoutParams) guidelineView.getLayoutParams()).guidePercent, 0.3f);
                        if (guidePercent < 0.6f) {
                            ConstraintSet constraintSet = new ConstraintSet();
                            constraintSet.clone(layout);
                            constraintSet.setGuidelinePercent(guidelineView.getId(), guidePercent + 0.1f);
                            constraintSet.applyTo(layout);
                        }
                    }
                }
            } else if (guidelineView != null) {
                // A hidden or invisible snowfall label puts the guideline back at 0.3, undoing any
                // earlier widening.
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(layout);
                constraintSet.setGuidelinePercent(guidelineView.getId(), 0.3f);
                constraintSet.applyTo(layout);
            }
        }

        // Hide views that are out of bounds
        if (liftsTextView != null) {
            // The remaining resort views get the same out-of-bounds hiding as the base views.
            ViewExtensionsKt.hideIfOutsideParent(liftsTextView, layout);
        }
        if (closedLabelView != null) {
            ViewExtensionsKt.hideIfOutsideParent(closedLabelView, layout);
        }
        if (liftsLabelView != null) {
            ViewExtensionsKt.hideIfOutsideParent(liftsLabelView, layout);
        }
        if (snowfallTextView != null) {
            ViewExtensionsKt.hideIfOutsideParent(snowfallTextView, layout);
        }
    }
}
