/*
 * Binds a mountain lift snippet onto its card. After the base binding it sets the category,
 * separator and region line, then bottom and top altitudes as whole meters, each only when
 * present. It always shows the lift length and passes the snippet's open state to the closed
 * label.
 */
package app.snippet.view;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.gozo.R;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.snippet.MountainLiftSnippet;
import com.zendelix.showcase.content.verbose.views.PropertyView;

/**
 * Snippet card for mountain lifts.
 */
public class MountainLiftSnippetHolder extends BaseSnippetCard {

    public final TextView categoryText;
    public final TextView separatorText;
    public final TextView regionText;
    public final TextView altitudeBottomText;
    public final TextView altitudeTopText;
    public final TextView lengthText;
    public final PropertyView closedLabel;

    public MountainLiftSnippetHolder(final ConstraintLayout view) {
        super(view);

        categoryText = view.findViewById(R.id.text_category);
        separatorText = view.findViewById(R.id.text_separator);
        regionText = view.findViewById(R.id.text_region);
        altitudeBottomText = view.findViewById(R.id.text_altitude_bottom);
        altitudeTopText = view.findViewById(R.id.text_altitude_top);
        lengthText = view.findViewById(R.id.text_length);
        closedLabel = view.findViewById(R.id.text_closed_label);
    }

    @Override
    public void handle(final MountainLiftSnippet snippet) {
        super.handle(snippet);

        setCategoryText(categoryText, separatorText, regionText, snippet);

        // The two altitudes are independent: a lift with only a top altitude shows just the top
        // text and hides the bottom one.
        if (snippet.getAltitudeBottom() != null) {
            altitudeBottomText.setVisibility(View.VISIBLE);
            altitudeBottomText.setText(altitudeFormatter.formatWholeMeters(snippet.getAltitudeBottom()));
        } else {
            altitudeBottomText.setVisibility(View.GONE);
        }

        if (snippet.getAltitudeTop() != null) {
            altitudeTopText.setVisibility(View.VISIBLE);
            altitudeTopText.setText(altitudeFormatter.formatWholeMeters(snippet.getAltitudeTop()));
        } else {
            altitudeTopText.setVisibility(View.GONE);
        }

        // Length is shown unconditionally and passed straight to the distance formatter, unlike
        // the nullable altitudes.
        lengthText.setVisibility(View.VISIBLE);
        lengthText.setText(distanceFormatter.formatDistance(snippet.getLength()));

        final OpenState openState = snippet.getOpenState();
        showOpenState(closedLabel, openState);
    }
}
