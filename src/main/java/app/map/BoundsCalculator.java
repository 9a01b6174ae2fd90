/*
 * Derives a bounding box for OOI snippets and search suggestions, preferring an item's own bbox
 * and otherwise a box built from its single valid point. boundsOfSnippet and boundsOfSuggestion
 * each create a fresh SnippetBounds or SuggestionBounds, pass it to the item's apply method, and
 * then read the bounds field that the matching handle overload wrote. boundsOfSnippets instead
 * merges the valid points of many snippets and ignores their bboxes. hasBounds decides mostly from
 * the snippet type and computes no bounds. A null result means no usable bbox or valid point was
 * found.
 */
package app.map;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.ooi.snippet.AccessibilityReportSnippet;
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet;
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet;
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet;
import com.zendelix.sdk.objects.ooi.snippet.CommentSnippet;
import com.zendelix.sdk.objects.ooi.snippet.ConditionSnippet;
import com.zendelix.sdk.objects.ooi.snippet.CrossCountrySkiRunSnippet;
import com.zendelix.sdk.objects.ooi.snippet.CustomPageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.DocumentSnippet;
import com.zendelix.sdk.objects.ooi.snippet.EventSnippet;
import com.zendelix.sdk.objects.ooi.snippet.FacilitySnippet;
import com.zendelix.sdk.objects.ooi.snippet.GastronomySnippet;
import com.zendelix.sdk.objects.ooi.snippet.GuideSnippet;
import com.zendelix.sdk.objects.ooi.snippet.HutSnippet;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.LandingPageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.LiteratureSnippet;
import com.zendelix.sdk.objects.ooi.snippet.LodgingSnippet;
import com.zendelix.sdk.objects.ooi.snippet.MountainLiftSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OfferSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippetAction;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.OrganizationSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet;
import com.zendelix.sdk.objects.ooi.snippet.PoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.ProductSnippet;
import com.zendelix.sdk.objects.ooi.snippet.RegionSnippet;
import com.zendelix.sdk.objects.ooi.snippet.SkiResortSnippet;
import com.zendelix.sdk.objects.ooi.snippet.SkiRunSnippet;
import com.zendelix.sdk.objects.ooi.snippet.SledgingTrackSnippet;
import com.zendelix.sdk.objects.ooi.snippet.SnowShoeingTrackSnippet;
import com.zendelix.sdk.objects.ooi.snippet.SocialGroupSnippet;
import com.zendelix.sdk.objects.ooi.snippet.StorySnippet;
import com.zendelix.sdk.objects.ooi.snippet.TaskSnippet;
import com.zendelix.sdk.objects.ooi.snippet.TeamActivitySnippet;
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet;
import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet;
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet;
import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet;
import com.zendelix.sdk.objects.ooi.snippet.WinterHikingTrackSnippet;
import com.zendelix.sdk.objects.ooi.snippet.WinterSportsTrackOoiSnippet;
import com.zendelix.sdk.objects.search.CoordinateSuggestion;
import com.zendelix.sdk.objects.search.EnterCoordinatesSuggestion;
import com.zendelix.sdk.objects.search.ISuggestionAction;
import com.zendelix.sdk.objects.search.LocationSuggestion;
import com.zendelix.sdk.objects.search.OoiSuggestion;
import com.zendelix.sdk.objects.search.SearchSuggestion;
import com.zendelix.sdk.objects.search.Suggestion;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Calculates bounds of OOI snippets and search suggestions from their <em>bbox</em> or <em>point</em>.
 * <p>
 * Use {@link BoundsCalculator#hasBounds(OoiSnippet)} to check first if the OOI type has bounds.
 */
public class BoundsCalculator {

    /**
     * Returns bounds for a single ooi
     */
    public static @Nullable BoundingBox boundsOfSnippet(@Nullable OoiSnippet snippet) {
        // A null snippet returns null at once, before any visitor object is created.
        if (snippet == null) {
            return null;
        }

        // A new visitor is needed for every call because its result lives in a mutable field. Some
        // handlers, such as the generic OoiSnippet one for non-OTHER types, assign nothing, so a
        // reused instance would hand back the previous snippet's box.
        final SnippetBounds snippetBounds = new SnippetBounds();
        // The visitor is passed to the snippet, and the handle overload for that snippet's kind
        // writes the bounds field.
        snippet.apply(snippetBounds);
        // The field is read only after apply has returned. It is still null if the handler found
        // neither a bbox nor a valid point.
        return SnippetBounds.getBounds(snippetBounds);
    }

    /**
     * @param suggestion the coordinate suggestion
     * @return bounds from coordinate, if null or not valid bounds are available returns null
     */
    public static @Nullable BoundingBox boundsOfCoordinate(@Nullable CoordinateSuggestion suggestion) {
        if (suggestion == null) {
            return null;
        }

        // A bbox takes precedence even when a valid point is also present, and it is returned
        // unchanged. This has the same precedence as
        // SuggestionBounds.handle(CoordinateSuggestion), so both entry points agree for coordinate
        // suggestions.
        if (suggestion.getBbox() != null) {
            return suggestion.getBbox();
        } else if (suggestion.getPoint() != null && suggestion.getPoint().isValid()) {
            // The point is used only when isValid passes. It is wrapped into a one-element
            // collection so that the builder produces a box from that single location.
            return BoundingBox.builder().points(CollectionUtils.wrap(suggestion.getPoint())).build();
        }

        return null;
    }

    /**
     * @param suggestion the suggestion
     * @return bounds from suggestion, if null or not valid bounds are available returns null
     */
    public static @Nullable BoundingBox boundsOfSuggestion(@Nullable Suggestion suggestion) {
        if (suggestion == null) {
            return null;
        }

        final SuggestionBounds suggestionBounds = new SuggestionBounds();
        suggestion.apply(suggestionBounds);
        return SuggestionBounds.getBounds(suggestionBounds);
    }

    /**
     * @param snippets the snippets
     * @return bounds built from all valid {@link OoiSnippet#getPoint()}, null if the collection is null or empty
     */
    public static @Nullable BoundingBox boundsOfSnippets(@Nullable Collection<OoiSnippet> snippets) {
        // A null or empty collection returns null before any builder is involved.
        if (snippets == null || snippets.isEmpty()) {
            return null;
        }

        final List<ApiLocation> points = new ArrayList<>();
        // Only the snippets' points are gathered here; a snippet's bbox is not consulted. For
        // example, with three snippets where one point is invalid, the box spans the remaining two
        // points.
        for (OoiSnippet snippet : snippets) {
            final ApiLocation point = snippet.getPoint();
            if (point != null && point.isValid()) {
                points.add(point);
            }
        }

        // The resulting box spans every point that passed the null and isValid checks.
        return BoundingBox.builder().points(points).build();
    }

    /**
     * Returns {@code true} if the OOI can return any bounds at all.
     */
    public static boolean hasBounds(final @Nullable OoiSnippet snippet) {
        if (snippet == null) {
            return false;
        }

        // The check relies on the type value alone. The casts in the GUIDE and CONDITION branches
        // depend on those types being carried by GuideSnippet and ConditionSnippet instances.
        switch (snippet.getType()) {
            // These four types report true without inspecting the snippet. boundsOfSnippet can
            // still return null for them when both bbox and point are missing, so callers should
            // null-check its result.
            case TOUR:
            case TRACK:
            case REGION:
            case AVALANCHE_REPORT:
                return true;
            // For guides and conditions only a present bbox counts; a valid point alone still
            // gives false here.
            case GUIDE:
                return ((GuideSnippet) snippet).getBbox() != null;
            case CONDITION:
                return ((ConditionSnippet) snippet).getBbox() != null;
            // Every other type gives false, even where a handler below would build a box from a
            // bbox or a point.
            default:
                return false;
        }
    }

    /**
     * Visitor that stores exactly one result in bounds. Each handle overload either copies the
     * snippet's bbox or falls back to boundsFromPoint; a few overloads consult only the point.
     */
    public static class SnippetBounds implements OoiSnippetAction {

        /**
         * Stays null until a handler assigns it. It is public, so any holder of the instance can
         * read or overwrite it.
         */
        public BoundingBox bounds;

        @Nullable
        public static BoundingBox getBounds(@NonNull SnippetBounds snippetBounds) {
            return snippetBounds.bounds;
        }

        @Nullable
        public final BoundingBox boundsFromPoint(@Nullable final OoiSnippet snippet) {
            return (snippet == null || snippet.getPoint() == null || !snippet.getPoint().isValid()) ?
                    null :
                    BoundingBox.builder().points(CollectionUtils.wrap(snippet.getPoint())).build();
        }

        @Override
        public void handle(final TourSnippet snippet) {
            // This is the bbox-first pattern: use the snippet's own bbox when present, otherwise a
            // box from its valid point, otherwise null. Track, region, avalanche report,
            // condition, guide and mountain lift use the same rule.
            bounds = snippet.getBbox() != null ? snippet.getBbox() : boundsFromPoint(snippet);
        }

        @Override
        public void handle(final TrackSnippet snippet) {
            bounds = snippet.getBbox() != null ? snippet.getBbox() : boundsFromPoint(snippet);
        }

        @Override
        public void handle(final PoiSnippet snippet) {
            // Point-only handlers never look at a bbox. They are used for POIs, webcams,
            // gastronomy and most other kinds below.
            bounds = boundsFromPoint(snippet);
        }

        @Override
        public void handle(final WebcamSnippet snippet) {
            bounds = boundsFromPoint(snippet);
        }

        @Override
        public void handle(final GastronomySnippet snippet) {
            bounds = boundsFromPoint(snippet);
        }

        @Override
        public void handle(final RegionSnippet snippet) {
            bounds = snippet.getBbox() != null ? snippet.getBbox() : boundsFromPoint(snippet);
        }

        @Override
        public void handle(final AvalancheReportSnippet snippet) {
            bounds = snippet.getBbox() != null ? snippet.getBbox() : boundsFromPoint(snippet);
        }

        @Override
        public void handle(final AccessibilityReportSnippet snippet) {
            bounds = boundsFromPoint(snippet);
        }

        @Override
        public void handle(final CommentSnippet snippet) {
            bounds = boundsFromPoint(snippet);
        }

        @Override
        public void handle(final ConditionSnippet snippet) {
            // Prefers the bbox, matching hasBounds for conditions, and falls back to the point.
            bounds = snippet.getBbox() != null ? snippet.getBbox() : boundsFromPoint(snippet);
        }

        @Override
        public void handle(final EventSnippet snippet) {
            bounds = boundsFromPoint(snippet);
        }

        @Override
        public void handle(final LodgingSnippet snippet) {
            bounds = boundsFromPoint(snippet);
        }

        @Override
        public void handle(final OfferSnippet snippet) {
            bounds = boundsFromPoint(snippet);
        }

        @Override
        public void handle(final StorySnippet snippet) {
            bounds = boundsFromPoint(snippet);
        }

        @Override
        public void handle(final SkiResortSnippet snippet) {
            bounds = boundsFromPoint(snippet);
        }

        @Override
        public void handle(final LiteratureSnippet snippet) {
            bounds = boundsFromPoint(snippet);
        }

        @Override
        public void handle(final BasketSnippet snippet) {
            bounds = boundsFromPoint(snippet);
        }

        @Override
        public void handle(final HutSnippet snippet) {
            bounds = boundsFromPoint(snippet);
        }

        @Override
        public void handle(final UserSnippet snippet) {
            bounds = boundsFromPoint(snippet);
        }

        @Override
        public void handle(final OrganizationSnippet snippet) {
            bounds = boundsFromPoint(snippet);
        }

        @Override
        public void handle(final GuideSnippet snippet) {
            bounds = snippet.getBbox() != null ? snippet.getBbox() : boundsFromPoint(snippet);
        }

        @Override
        public void handle(final CustomPageSnippet snippet) {
            bounds = boundsFromPoint(snippet);
        }

        @Override
        public void handle(final LandingPageSnippet snippet) {
            bounds = boundsFromPoint(snippet);
        }

        @Override
        public void handle(final KnowledgePageSnippet snippet) {
            bounds = boundsFromPoint(snippet);
        }

        @Override
        public void handle(final FacilitySnippet snippet) {
            bounds = boundsFromPoint(snippet);
        }

        @Override
        public void handle(final TaskSnippet snippet) {
            bounds = boundsFromPoint(snippet);
        }

        @Override
        public void handle(final ImageSnippet snippet) {
            bounds = boundsFromPoint(snippet);
        }

        @Override
        public void handle(final DocumentSnippet snippet) {
            bounds = boundsFromPoint(snippet);
        }

        @Override
        public void handle(final ChallengeSnippet snippet) {
            bounds = boundsFromPoint(snippet);
        }

        @Override
        public void handle(final SocialGroupSnippet snippet) {
            bounds = boundsFromPoint(snippet);
        }

        @Override
        public void handle(final TeamActivitySnippet snippet) {
            bounds = boundsFromPoint(snippet);
        }

        @Override
        public void handle(final MountainLiftSnippet snippet) {
            bounds = snippet.getBbox() != null ? snippet.getBbox() : boundsFromPoint(snippet);
        }

        @Override
        public void handle(final CrossCountrySkiRunSnippet snippet) {
            // The five winter track kinds share collectTrackBounds through their common
            // WinterSportsTrackOoiSnippet type.
            collectTrackBounds(snippet);
        }

        @Override
        public void handle(final SkiRunSnippet snippet) {
            collectTrackBounds(snippet);
        }

        @Override
        public void handle(final SledgingTrackSnippet snippet) {
            collectTrackBounds(snippet);
        }

        @Override
        public void handle(final SnowShoeingTrackSnippet snippet) {
            collectTrackBounds(snippet);
        }

        @Override
        public void handle(final WinterHikingTrackSnippet snippet) {
            collectTrackBounds(snippet);
        }

        private void collectTrackBounds(final WinterSportsTrackOoiSnippet snippet) {
            // This has the same precedence as the bbox-first ternaries: the bbox if present, else
            // a point box, else null.
            bounds = snippet.getBbox();
            if (bounds == null) {
                bounds = boundsFromPoint(snippet);
            }
        }

        @Override
        public void handle(final OoiSnippet snippet) {
            // This is the fallback overload. Only the OTHER type gets bounds here, and any other
            // type that reaches it leaves bounds null. The cast assumes OTHER is always carried by
            // an OtherSnippet.
            if (snippet.getType() == OoiType.OTHER) {
                final OtherSnippet otherSnippet = (OtherSnippet) snippet;
                bounds = otherSnippet.getBbox();
                if (bounds == null && otherSnippet.getPoint() != null) {
                    // boundsFromPoint still applies the isValid check, so an invalid point also
                    // leaves bounds null.
                    bounds = boundsFromPoint(otherSnippet);
                }
            }
        }

        @Override
        public void handle(final ProductSnippet snippet) {
            bounds = boundsFromPoint(snippet);
        }
    }

    /**
     * Suggestion counterpart of SnippetBounds. Three handlers use bbox-first, then a valid point;
     * the other two assign nothing.
     */
    public static class SuggestionBounds implements ISuggestionAction {

        public BoundingBox bounds;

        @Nullable
        public static BoundingBox getBounds(@NonNull SuggestionBounds suggestionBounds) {
            return suggestionBounds.bounds;
        }

        @Override
        public void handle(final CoordinateSuggestion suggestion) {
            // Same logic as boundsOfCoordinate, so both paths return the same box for a coordinate
            // suggestion.
            if (suggestion.getBbox() != null) {
                bounds = suggestion.getBbox();
            } else if (suggestion.getPoint() != null && suggestion.getPoint().isValid()) {
                bounds = BoundingBox.builder().points(CollectionUtils.wrap(suggestion.getPoint())).build();
            }
        }

        /**
         * Bounds stays null, so boundsOfSuggestion returns null for this kind of suggestion.
         */
        @Override
        public void handle(final EnterCoordinatesSuggestion suggestion) {
            // intentionally empty
        }

        @Override
        public void handle(final LocationSuggestion suggestion) {
            // A location suggestion follows the same bbox-first, then valid-point rule.
            if (suggestion.getBbox() != null) {
                bounds = suggestion.getBbox();
            } else if (suggestion.getPoint() != null && suggestion.getPoint().isValid()) {
                bounds = BoundingBox.builder().points(CollectionUtils.wrap(suggestion.getPoint())).build();
            }
        }

        @Override
        public void handle(final OoiSuggestion suggestion) {
            // An OOI suggestion also uses its own bbox first and only then a box from its valid
            // point.
            if (suggestion.getBbox() != null) {
                bounds = suggestion.getBbox();
            } else if (suggestion.getPoint() != null && suggestion.getPoint().isValid()) {
                bounds = BoundingBox.builder().points(CollectionUtils.wrap(suggestion.getPoint())).build();
            }
        }

        /**
         * As with entering coordinates, bounds stays null and the caller receives null.
         */
        @Override
        public void handle(final SearchSuggestion suggestion) {
            // intentionally empty
        }
    }
}
