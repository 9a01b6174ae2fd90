/*
 * Binds a lodging snippet onto its card. After the base binding it sets the category, separator
 * and region line, an optional star rating, the price and an open-state label that uses the
 * todayOpened text. refreshLayout runs the base refresh and then checks the price view against the
 * card layout with hideIfOutsideParent.
 */
package app.snippet.view;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.duration.NumberFormatter;

import com.zendelix.gozo.R;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.StarCategory;
import com.zendelix.sdk.objects.ooi.snippet.LodgingSnippet;
import com.zendelix.showcase.content.verbose.views.PropertyView;

import java.util.Locale;

import app.extensions.ViewExtensionsKt;

/**
 * Snippet card for lodgings.
 */
public class LodgingSnippetHolder extends BaseSnippetCard {

    public final TextView categoryText;
    public final TextView separatorText;
    public final TextView regionText;
    public final TextView starCategoryText;
    public final TextView priceText;
    public final PropertyView closedLabel;

    public LodgingSnippetHolder(final ConstraintLayout view) {
        super(view);

        categoryText = view.findViewById(R.id.text_category);
        separatorText = view.findViewById(R.id.text_separator);
        regionText = view.findViewById(R.id.text_region);
        starCategoryText = view.findViewById(R.id.text_star_category);
        priceText = view.findViewById(R.id.text_price);
        closedLabel = view.findViewById(R.id.text_closed_label);
    }

    @Override
    public void handle(final LodgingSnippet snippet) {
        super.handle(snippet);

        setCategoryText(categoryText, separatorText, regionText, snippet);

        final StarCategory starCategory = snippet.getStarCategory();
        // Without a star category the view is hidden, so a reused card keeps no stale rating.
        if (starCategory != null) {
            starCategoryText.setVisibility(View.VISIBLE);
            // The star value is formatted with NumberFormatter.withDigits(0, 1) in the device
            // default locale and then placed into the snippet_star_lodging string.
            starCategoryText.setText(createFormatter(R.string.snippet_star_lodging)
                    .withValue(NumberFormatter.withDigits(0, 1).formatValue(Locale.getDefault(), starCategory.stars()))
                    .getText());
        } else {
            starCategoryText.setVisibility(View.GONE);
        }

        setPriceText(priceText, snippet.getPriceInfo());

        final OpenState openState = snippet.getOpenState();
        // Unlike the other cards, this one calls showOpenStateLabel and passes the
        // openTime_todayOpened resource.
        showOpenStateLabel(closedLabel, openState, R.string.openTime_todayOpened);
    }

    @Override
    public void refreshLayout() {
        super.refreshLayout();

        // findViewById returns null when the inflated layout has no text_price, so the check is
        // skipped in that case.
        if (priceText != null) {
            ViewExtensionsKt.hideIfOutsideParent(priceText, layout);
        }
    }
}
