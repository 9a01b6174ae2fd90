/*
 * Renders the directions module of a tour. In order it adds a starting-point block with coordinate
 * buttons, a spaced destination header, a divider, an ad view and a directions description. The
 * starting point is built inside a user-observer callback, and for pro members `CoordinatesHelper`
 * rebuilds its coordinate list. `showCoordinates` stores the final list in `coordinates`, which
 * the show-on-map click later reads to build a location snippet and open it.
 */
package app.avalanche;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import app.display.DimensionUtils;
import app.display.StringUtils;
import app.ui.fragments.SnippetFactory;
import app.access.UserAccessGate;
import app.coordinates.CoordinatesHelper;

import com.zendelix.gozo.R;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.showcase.IntentFactory;
import com.zendelix.showcase.content.verbose.views.CoordinatesView;
import com.zendelix.showcase.framework.ViewLayoutUtils;

import java.util.List;

import kotlin.Unit;

import app.extensions.LocationExtensionsKt2;

public class DirectionsFragment extends OoiDetailFragment {

    public static DirectionsFragment newInstance() {
        Bundle args = new Bundle();
        args.putInt("module_title_id", R.string.directions);
        DirectionsFragment fragment = new DirectionsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns false when texts are null. Otherwise the item must be a tour with at least one
     * non-blank starting point, destination or directions text.
     */
    public static boolean hasDirections(OoiDetailed item) {
        if (item.getTexts() != null) {
            return (StringUtils.isNotBlank(item.getTexts().getStartingPoint())
                    || StringUtils.isNotBlank(item.getTexts().getDestination())
                    || StringUtils.isNotBlank(item.getTexts().getDirections())) && item.getType() == OoiType.TOUR;
        } else {
            return false;
        }
    }

    /**
     * Null until `showCoordinates` shows a non-empty list. `onCoordinatesClicked` passes it into
     * the snippet.
     */
    public List<CoordinatesItem> coordinates = null;

    @Override
    public void handle(Tour tour) {
        if (tour.getTexts() != null) {

            if (tour.getTexts() != null && StringUtils.isNotBlank(tour.getTexts().getStartingPoint())) {
                // The start block is added from the user callback rather than inline, so its
                // position among the container's views depends on when the callback runs.
                UserAccessGate.observeUser(this, user -> showCoordinates(tour, user));
            }

            if (tour.getTexts() != null && StringUtils.isNotBlank(tour.getTexts().getDestination())) {
                // Show spacing
                addContainerView(new View(requireContext()), ViewGroup.LayoutParams.MATCH_PARENT,
                        DimensionUtils.dpToPixelSize(requireContext(), 16.0f));
                ViewLayoutUtils.addHeaderWithSeparator(requireContext(), getContainer(), R.string.destination,
                        tour.getTexts().getDestination(), false);
            }
        }

        // Show divider
        ViewLayoutUtils.addDivider(requireContext(), getContainer());


        // The ad view sits between the divider and the directions description.
        ViewLayoutUtils.addAdMobView(this, getContainer(), tour);

        if (tour.getTexts() != null) {
            ViewLayoutUtils.addHeaderDescription(requireContext(), getContainer(), R.string.directions,
                    tour.getTexts().getDirections());
        }
    }

    /**
     * Returns null typed as `kotlin.Unit`, which lets it serve as the observer lambda's result.
     */
    public final Unit showCoordinates(Tour tour, @Nullable User user) {
        List<CoordinatesItem> finalCoordinates;

        // Prefers the tour's own coordinate list. When that is null or empty, it converts the
        // tour's single point into coordinate items.
        if (tour.getCoordinates() != null && !tour.getCoordinates().isEmpty()) {
            finalCoordinates = tour.getCoordinates();
        } else {
            finalCoordinates = LocationExtensionsKt2.toCoordinatesItems(tour.getPoint(), requireContext());
        }

        // Only a user whose membership reports pro status gets the list rebuilt from the current
        // list and the tour point.
        if (user != null && user.getMembership() != null && user.getMembership().isProUser()) {
            finalCoordinates = CoordinatesHelper.INSTANCE.buildCoordinateItems(requireContext(),
                    finalCoordinates, tour.getPoint());
        }

        // When no coordinates result, no start block is added at all.
        if (finalCoordinates != null && !finalCoordinates.isEmpty()) {
            CoordinatesView coordinatesView = new CoordinatesView(getContext());
            coordinatesView.addCoordinateButtons(finalCoordinates, this);
            // Reads texts without a null check. This relies on the only caller, which fires only
            // when texts exist and the starting point is not blank.
            coordinatesView.setHeader(R.string.start, tour.getTexts().getStartingPoint(), true);
            getContainer().addView(coordinatesView);

            // Stored before the click listener is attached, so the click handler sees the same
            // list the buttons show.
            this.coordinates = finalCoordinates;
            coordinatesView.addShowOnMapButton(v -> onCoordinatesClicked(tour, v));
        }
        return null;
    }

    public final void onCoordinatesClicked(Tour tour, View v) {
        // Dismisses open dialogs before leaving for the snippet screen.
        getDelegate().dismissDialogs();

        // Builds the snippet from the tour point with the stored coordinates, which may still be
        // null if no block was shown.
        OoiSnippet snippet = SnippetFactory.locationSnippetWithAddress(requireContext(), tour.getPoint(), null, false, coordinates);

        Intent intent = IntentFactory.createShowSnippetIntent(requireContext(), snippet);
        startActivity(intent);
    }

}
