/*
 * Binds a product card whose single teaser line shows the category title, with a one-line price
 * text below. It has no community rating, and refreshLayout only hides the teaser when it does not
 * fit.
 */
package app.snippet.view;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.gozo.R;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.ProductSnippet;

import app.extensions.ViewExtensionsKt;

/**
 * View holder implementation for a {@link ProductSnippet}.
 */
public class ProductSnippetViewHolder extends BaseSnippetCard {

    public final TextView teaserText;
    public final TextView priceInfoText;

    public ProductSnippetViewHolder(@NonNull ConstraintLayout layout) {
        super(layout);

        this.teaserText = layout.findViewById(R.id.text_teaser);
        this.priceInfoText = layout.findViewById(R.id.text_price_info);
    }

    @Override
    public void handle(@NonNull ProductSnippet productSnippet) {
        // The category and price info are dereferenced without checks, so both must be non-null.
        super.handle(productSnippet);

        if (teaserText != null) {
            // One line is set on every bind, so when refreshLayout finds the teaser outside the
            // card, one minus one gives 0 and the teaser stays hidden.
            teaserText.setMaxLines(1);
        }
        // The teaser line shows the category title
        setTextOrHide(teaserText, productSnippet.getCategory().getTitle());

        if (priceInfoText != null) {
            priceInfoText.setMaxLines(1);
        }
        setTextOrHide(priceInfoText, productSnippet.getPriceInfo().getPriceText());
    }

    @Override
    public void refreshLayout() {
        super.refreshLayout();

        if (teaserText != null) {
            boolean removed = ViewExtensionsKt.hideIfOutsideParent(teaserText, layout);
            if (removed) {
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
        // Product cards always report no community rating.
        return false;
    }
}
