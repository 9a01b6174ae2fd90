/*
 * Binds an offer snippet onto its card: the category line, a booking-until date when the offer has
 * an end, and the price. It also reports no community rating for any snippet.
 */
package app.snippet.view;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.gozo.R;
import com.zendelix.sdk.objects.ooi.snippet.OfferSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;

/**
 * Snippet card for offers.
 */
public class OfferSnippetHolder extends BaseSnippetCard {

    public final TextView categoryText;
    public final TextView separatorText;
    public final TextView regionText;
    public final TextView offerEndText;
    public final TextView priceText;

    public OfferSnippetHolder(final ConstraintLayout view) {
        super(view);

        // The category, separator and region views are looked up from the root view, while the
        // offer end and price views come from the card's own view.
        categoryText = view.getRootView().findViewById(R.id.text_category);
        separatorText = view.getRootView().findViewById(R.id.text_separator);
        regionText = view.getRootView().findViewById(R.id.text_region);
        offerEndText = view.findViewById(R.id.text_offer_end);
        priceText = view.findViewById(R.id.text_price);
    }

    @Override
    public void handle(final OfferSnippet snippet) {
        super.handle(snippet);

        setCategoryText(categoryText, separatorText, regionText, snippet);

        if (snippet.getOfferEnd() != null) {
            offerEndText.setVisibility(View.VISIBLE);
            // The end value is parsed by dateFormatter, formatted in its default style and then
            // inserted into the snippet_booking_until string.
            offerEndText.setText(createFormatter(R.string.snippet_booking_until)
                    .withValue(dateFormatter.parseDate(snippet.getOfferEnd()).formatDefault())
                    .getText());
        } else {
            offerEndText.setVisibility(View.GONE);
        }

        setPriceText(priceText, snippet.getPriceInfo());
    }

    /**
     * Returns false whatever snippet is passed.
     */
    @Override
    public boolean hasCommunityRating(final OoiSnippet snippet) {
        return false;
    }
}
