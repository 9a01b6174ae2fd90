/*
 * Binds a winter-sports track snippet onto a card that can show up to two category and open-state
 * pairs, plus length and difficulty. Each of the five handle overloads passes its snippet to
 * bindSnippet. Only cross-country ski runs carry run types; they fill the pairs, and every other
 * track type falls back to the generic category text and the snippet's own open state. Length is
 * always shown, and the difficulty view is visible only when a difficulty label can be bound.
 */
package app.snippet.view;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.list.DifficultyLabelHelper;

import com.zendelix.gozo.R;
import com.zendelix.sdk.objects.ooi.CrossCountrySkiRunType;
import com.zendelix.sdk.objects.ooi.DifficultyLabel;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.snippet.CrossCountrySkiRunSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.SkiRunSnippet;
import com.zendelix.sdk.objects.ooi.snippet.SledgingTrackSnippet;
import com.zendelix.sdk.objects.ooi.snippet.SnowShoeingTrackSnippet;
import com.zendelix.sdk.objects.ooi.snippet.WinterHikingTrackSnippet;
import com.zendelix.sdk.objects.ooi.snippet.WinterSportsTrackOoiSnippet;
import com.zendelix.showcase.content.verbose.views.PropertyView;

import java.util.List;

import app.extensions.OoiExtensionsKt;

/**
 * Snippet card for winter sports tracks.
 */
public class CrossCountrySkiRunSnippetHolder extends BaseSnippetCard {

    /**
     * Primary slot: shows the first run type's label when run types exist, otherwise the generic
     * category text from setCategoryText.
     */
    public final TextView categoryText;
    /**
     * Secondary slot, used only for a second run type; it and secondClosedLabel are hidden in
     * every other case.
     */
    public final TextView secondCategoryText;
    public final PropertyView closedLabel;
    public final PropertyView secondClosedLabel;
    public final TextView lengthText;
    public final PropertyView difficultyView;

    public CrossCountrySkiRunSnippetHolder(final ConstraintLayout view) {
        super(view);

        categoryText = view.findViewById(R.id.text_category);
        secondCategoryText = view.findViewById(R.id.text_category_second);
        closedLabel = view.findViewById(R.id.text_closed_label);
        secondClosedLabel = view.findViewById(R.id.text_closed_label_second);
        lengthText = view.findViewById(R.id.text_length);
        difficultyView = view.findViewById(R.id.text_difficulty);
    }

    @Override
    public void handle(final CrossCountrySkiRunSnippet snippet) {
        bindSnippet(snippet);
    }

    /**
     * Fills one category and open-state pair from a run type and returns whether the pair is
     * shown. A null run type hides both views and returns false; bindSnippet does not use the
     * result.
     */
    public final boolean bindRunType(
            final OpenState openState,
            final CrossCountrySkiRunType runType,
            final TextView textView,
            final PropertyView openStateView) {
        if (runType == null) {
            textView.setVisibility(View.GONE);
            setVisibilityIfChanged(openStateView, View.GONE);
            return false;
        }

        // The run type's own open state wins unless it is missing or unknown
        final OpenState itemOpenState = runType.getOpenState();
        // Example: the snippet is OPEN and the run type reports UNKNOWN, so the pair shows OPEN;
        // if the run type reports CLOSED, CLOSED is shown instead.
        final OpenState finalOpenState = itemOpenState == null || itemOpenState == OpenState.UNKNOWN
                ? openState
                : itemOpenState;

        textView.setVisibility(View.VISIBLE);
        final int label = runTypeLabel(runType.getType());
        // A zero label means there is no string resource, so the text is set to null and no
        // earlier text stays on the view.
        textView.setText(label != 0 ? textView.getContext().getText(label) : null);
        showOpenState(openStateView, finalOpenState);

        return true;
    }

    /**
     * Returns 0 when the type is null or not CLASSIC or SKATING, and the caller then leaves the
     * label empty.
     */
    public final int runTypeLabel(final CrossCountrySkiRunType.Type type) {
        if (type == null) {
            return 0;
        }
        switch (type) {
            case CLASSIC:
                return R.string.skirun_classic;
            case SKATING:
                return R.string.skirun_skating;
        }
        return 0;
    }

    public final List<CrossCountrySkiRunType> extractRunTypes(final WinterSportsTrackOoiSnippet snippet) {
        // Only a snippet typed CROSS_COUNTRY_SKI_RUN is cast to read run types, so the cast
        // depends on getType matching the runtime class. Every other type yields null, which
        // bindSnippet handles like an empty list.
        return snippet.getType() == OoiType.CROSS_COUNTRY_SKI_RUN
                ? ((CrossCountrySkiRunSnippet) snippet).getRunTypes()
                : null;
    }

    public final void bindSnippet(final WinterSportsTrackOoiSnippet snippet) {
        // The base binding runs first, and the views below are set after it.
        super.handle(snippet);

        final OpenState openState = snippet.getOpenState();
        final List<CrossCountrySkiRunType> runTypes = extractRunTypes(snippet);

        // No run types: the second pair is hidden, and the first slot gets the generic category,
        // with no separator or region views, and the snippet's open state.
        if (runTypes == null || runTypes.isEmpty()) {
            secondCategoryText.setVisibility(View.GONE);
            setVisibilityIfChanged(secondClosedLabel, View.GONE);
            setCategoryText(categoryText, null, null, snippet);
            showOpenState(closedLabel, openState);
        } else {
            bindRunType(openState, runTypes.get(0), categoryText, closedLabel);

            // Example: with one run type, secondRunType is null and the second pair is hidden;
            // with three, only the first two are shown.
            final CrossCountrySkiRunType secondRunType = runTypes.size() > 1 ?
                    runTypes.get(1) :
                    null;
            bindRunType(openState, secondRunType, secondCategoryText, secondClosedLabel);
        }

        lengthText.setVisibility(View.VISIBLE);
        // Length is shown without any null check, unlike the optional views.
        lengthText.setText(distanceFormatter.formatDistance(snippet.getLength()));

        final DifficultyLabel difficultyLabel = OoiExtensionsKt.difficulty(snippet);
        DifficultyLabelHelper difficultyHelper = null;
        if (difficultyLabel != null) {
            difficultyHelper = DifficultyLabelHelper.fromLabel(difficultyLabel);
        }

        // Visible only when a label exists, a helper is built from it, and bindView reports
        // success. The null check comes first so bindView is never called on a missing helper.
        if (difficultyHelper != null && difficultyHelper.bindView(context, difficultyView, true)) {
            setVisibilityIfChanged(difficultyView, View.VISIBLE);
        } else {
            setVisibilityIfChanged(difficultyView, View.GONE);
        }
    }

    /**
     * The remaining track types bind through the same path, so extractRunTypes returns null for
     * them and they use the single-category layout.
     */
    @Override
    public void handle(final SkiRunSnippet snippet) {
        bindSnippet(snippet);
    }

    @Override
    public void handle(final SledgingTrackSnippet snippet) {
        bindSnippet(snippet);
    }

    @Override
    public void handle(final SnowShoeingTrackSnippet snippet) {
        bindSnippet(snippet);
    }

    @Override
    public void handle(final WinterHikingTrackSnippet snippet) {
        bindSnippet(snippet);
    }
}
