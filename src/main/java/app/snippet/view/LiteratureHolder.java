/*
 * Binds a literature snippet into the card: an optional premium title badge, the category and
 * region line, an ISBN line and a price line. refreshLayout then hides the ISBN and price views
 * when they fall outside the card.
 */
package app.snippet.view;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.zendelix.gozo.R;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.snippet.LiteratureSnippet;

import app.extensions.ViewExtensionsKt;

/**
 * ViewHolder for {@link LiteratureSnippet} items.
 */
public class LiteratureHolder extends BaseSnippetCard {

    public final TextView categoryText;
    public final TextView separatorText;
    public final TextView regionText;
    public final TextView isbnText;
    public final TextView priceText;

    public LiteratureHolder(ConstraintLayout layout) {
        super(layout);

        categoryText = layout.findViewById(R.id.text_category);
        separatorText = layout.findViewById(R.id.text_separator);
        regionText = layout.findViewById(R.id.text_region);
        isbnText = layout.findViewById(R.id.text_ISBN);
        priceText = layout.findViewById(R.id.text_price);
    }

    @Override
    public void handle(final LiteratureSnippet snippet) {
        super.handle(snippet);

        // Only PREMIUM-labelled snippets get the gold premium title; other snippets keep the title
        // as the base handle left it.
        if (snippet.hasLabel(Label.PREMIUM)) {
            setTitleText(context, context.getString(R.string.premium), ContextCompat.getColor(context, R.color.oa_premium_gold),
                         ContextCompat.getColor(context, R.color.oa_black));
        }

        setCategoryText(categoryText, separatorText, regionText, snippet);
        // A null ISBN hides the view. Any non-null value, even an empty one, is shown through the
        // snippet_isbn string template.
        if (snippet.getIsbn() != null) {
            isbnText.setVisibility(View.VISIBLE);
            isbnText.setText(createFormatter(R.string.snippet_isbn).withValue(snippet.getIsbn()).getText());
        } else {
            isbnText.setVisibility(View.GONE);
        }
        setPriceText(priceText, snippet.getPriceInfo());
    }

    @Override
    public void refreshLayout() {
        super.refreshLayout();
        // Each view is hidden on its own, so the price can be hidden while the ISBN stays visible.
        if (isbnText != null) {
            ViewExtensionsKt.hideIfOutsideParent(isbnText, layout);
        }
        if (priceText != null) {
            ViewExtensionsKt.hideIfOutsideParent(priceText, layout);
        }
    }
}
