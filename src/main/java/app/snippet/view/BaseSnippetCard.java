/*
 * Binds one snippet into a card's ConstraintLayout and fills the views every card type shares: the
 * title, an additional description, the community rating and the distance from the last known
 * location. bindSnippet sets the context and the formatters and writes the title. applySnippet
 * then lets the snippet dispatch itself to the matching typed handle overload. Most of those
 * overloads call showRating and showDistance, and subclasses override them to fill their own
 * views. Helpers such as showDistance and createFormatter read the context and formatters that
 * bindSnippet stores, so bindSnippet must run before applySnippet. A layout-change listener
 * registered in applySnippet calls refreshLayout, which hides views that no longer fit inside the
 * layout.
 */
package app.snippet.view;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.core.content.ContextCompat;
import app.display.DimensionUtils;
import app.duration.NumberFormatter;
import app.duration.ResourceTextBuilder;
import app.units.format.AltitudeFormatter;
import app.units.format.DateFormatter;
import app.units.format.DistanceFormatter;
import app.units.format.DurationFormatter;
import app.units.format.FormatterFactory;
import app.units.format.PercentFormatter;
import app.ui.fragments.TextViewHelper;
import app.gallery2.SnippetActionListener;
import app.list.SnippetBinder;
import app.location.LocationUtils;

import com.zendelix.gozo.R;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.PriceInfo;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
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
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.showcase.content.verbose.views.PropertyView;
import com.zendelix.showcase.framework.ViewLayoutUtils;
import com.zendelix.showcase.framework.views.RatingView;
import com.zendelix.showcase.offline.DownloadState;

import geo2.GeoUtils;

import java.util.Locale;

import app.extensions.LocationExtensionsKt2;
import app.extensions.ViewExtensionsKt;

import androidx.core.widget.TextViewCompat;

/**
 * Super class for custom snippet cards, handles default inclusions per OOIType and should always
 * call super if overridden in sub classes
 */
public abstract class BaseSnippetCard implements SnippetBinder, OoiSnippetAction {

    /**
     * Root view that the constructor searches for child views and that applySnippet attaches the
     * layout-change listener to.
     */
    public ConstraintLayout layout;
    /**
     * Only the constructor sets this to false. showRating sets it to true when it shows a rating,
     * and its hiding branch leaves the flag as it is.
     */
    public boolean ratingVisible;
    /**
     * Looked up once in the constructor, and findViewById yields null when the layout has no such
     * ID. That is why rating, distance and additional description are null-checked before use,
     * while titleView is used directly and must exist.
     */
    public TextView titleView;
    public RatingView ratingView;
    public TextView distanceView;
    public TextView additionalDescriptionView;

    /**
     * Null until bindSnippet copies it from the OAX instance. Every later use, including
     * createFormatter, showDistance and the typed handlers, depends on it being set first.
     */
    public Context context;

    /**
     * These formatter fields stay null until bindSnippet copies them from the formatter factory. Handlers
     * and helpers that use them must only run after that.
     */
    public DistanceFormatter distanceFormatter;
    public AltitudeFormatter altitudeFormatter;
    public DurationFormatter durationFormatter;
    public PercentFormatter percentFormatter;
    public DateFormatter dateFormatter;
    /**
     * When true, bindSnippet puts "[id] " in front of the title, for example "[42] Summit loop" if
     * the backend ID is 42.
     */
    public boolean showIdPrefix;

    /**
     * One stable listener instance, so the remove and add calls in applySnippet refer to the same
     * object and rebinding never registers it twice.
     */
    private final View.OnLayoutChangeListener layoutChangeListener = this::onLayoutChange;

    public BaseSnippetCard(ConstraintLayout layout) {
        this.layout = layout;
        titleView = layout.findViewById(R.id.snippet_title);
        ratingView = layout.findViewById(R.id.view_community_rating);
        distanceView = layout.findViewById(R.id.text_distance);
        additionalDescriptionView = layout.findViewById(R.id.text_additional_description);

        // Starts false, and only a successful showRating turns it on.
        ratingVisible = false;
    }

    /**
     * Sets {@code text} on {@code view} with the view's own ellipsizing disabled
     */
    public static void setTruncatedText(@NonNull Context context,
                                        @NonNull TextView view,
                                        String text,
                                        int minimumCharacters,
                                        int trailingCharacters) {
        // view should have ellipsize disabled
        view.setEllipsize(null);
        // The shortening is left to TextViewHelper, driven by minimumCharacters and
        // trailingCharacters, and the remaining arguments are the same for every caller. Clearing
        // ellipsize on the line above means only the text built here decides what is shown.
        TextViewHelper.addSmallDotLabel(context, view, text,
                minimumCharacters, trailingCharacters,
                -1, -1, 0.75f, false);
    }

    /**
     * Must run after bindSnippet when the normal font scale applies, because bindSnippet sets the
     * title's ellipsize to END and this call clears it again.
     */
    public void setTitleText(@NonNull Context context, String text, int minimumCharacters, int trailingCharacters) {
        setTruncatedText(context, titleView, text, minimumCharacters, trailingCharacters);
    }

    /**
     * Binds the type-independent state and copies the formatter factory's formatters. Per-type handlers run
     * only when immediately is true; otherwise the caller must call applySnippet later, after this
     * method.
     */
    @CallSuper
    public void bindSnippet(@NonNull OAX oax, final GlideRequests requests, final FormatterFactory formatterFactory, @NonNull final OoiSnippet snippet, boolean immediately) {
        // Only a tour with a non-empty occupancy text shows the additional description. A tour
        // without one leaves the view's text and visibility as they were, while any other snippet
        // type clears and hides the view.
        if (snippet instanceof TourSnippet) {
            String occupancyText = (String) ((TourSnippet) snippet).get("occupancy_alternative_text");
            if (occupancyText != null && !occupancyText.isEmpty() && additionalDescriptionView != null) {
                additionalDescriptionView.setText(occupancyText);
                additionalDescriptionView.setVisibility(View.VISIBLE);
            }
        } else if (additionalDescriptionView != null) {
            additionalDescriptionView.setText("");
            additionalDescriptionView.setVisibility(View.GONE);
        }

        // Set first because the dark-mode check, the font-scale check, the ID lookup and all later
        // handlers read this field.
        context = oax.getContext();

        // Only on API 29 and above is forced dark disabled for the title. In dark mode the title
        // gets an explicit light gray color; otherwise its color is left alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            titleView.setForceDarkAllowed(false);

            if (ViewLayoutUtils.isDarkMode(context)) {
                titleView.setTextColor(ContextCompat.getColor(context, R.color.oa_gray_f3));
            }
        }
        // Fresh formatters are taken from the factory on every bind. showDistance, setCategoryText
        // for stories, and subclass handlers such as the ski resort card read them afterwards.
        distanceFormatter = formatterFactory.createDistanceFormatter();
        altitudeFormatter = formatterFactory.createAltitudeFormatter();
        percentFormatter = formatterFactory.createPercentFormatter();
        durationFormatter = formatterFactory.createDurationFormatter();
        dateFormatter = formatterFactory.createDateFormatter();

        // With a font scale of 1.3 the title is forced to a single line. With 1.0 it may wrap to
        // two lines and end with an ellipsis. The single-line branch does not touch ellipsize, so
        // it keeps whatever was set before.
        if (context.getResources().getConfiguration().fontScale > 1.2f) {
            titleView.setSingleLine(true);
            titleView.setMaxLines(1);
        } else {
            titleView.setSingleLine(false);
            titleView.setMaxLines(2);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
        }
        // The title is written before the ID check because the prefix step reads it back from the
        // view.
        titleView.setText(snippet.getTitle());

        if (showIdPrefix) {
            // Translates the local ID to a backend ID through the repository. If there is no
            // mapping, the local ID is shown instead.
            String id = RepositoryManager.instance(context)
                    .mapLocalIdsToBackendIds(CollectionUtils.wrap(snippet.getId()))
                    .get(snippet.getId());

            if (id == null) {
                id = snippet.getId();
            }

            titleView.setText("[" + id + "] " + titleView.getText().toString());
        }

        // With immediately false the typed handlers and the layout listener are skipped, and the
        // caller has to call applySnippet itself afterwards.
        if (immediately) {
            applySnippet(snippet);
        }
    }

    @Override
    public void bind(@NonNull OAX oax, final GlideRequests requests, @NonNull final FormatterFactory formatterFactory, @NonNull final OoiSnippet snippet) {
        // The SnippetBinder entry point always binds and applies in one go.
        bindSnippet(oax, requests, formatterFactory, snippet, true);
    }

    /**
     * The first matching branch wins. A real category title comes before the fixed labels for
     * GUIDE, LANDING_PAGE, CUSTOM_PAGE and CHALLENGE. Any other type without a category leaves the
     * category view untouched and hasContent false.
     */
    public void setCategoryText(@Nullable TextView categoryTextView, @Nullable TextView separatorTextView, @Nullable TextView regionTextView, @NonNull OoiSnippet snippet) {
        boolean hasContent = false;
        if (categoryTextView != null && snippet.getCategory() != null) {
            categoryTextView.setText(snippet.getCategory().getTitle());
            hasContent = true;
        } else if (categoryTextView != null && snippet.getType() == OoiType.GUIDE) {
            categoryTextView.setText(R.string.guide);
            hasContent = true;
        } else if (categoryTextView != null && snippet.getType() == OoiType.LANDING_PAGE) {
            categoryTextView.setText(R.string.landing_page);
            hasContent = true;
        } else if (categoryTextView != null && snippet.getType() == OoiType.CUSTOM_PAGE) {
            categoryTextView.setText(R.string.custom_page);
            hasContent = true;
        } else if (categoryTextView != null && snippet.getType() == OoiType.CHALLENGE) {
            categoryTextView.setText(R.string.challenge);
            hasContent = true;
        }

        // For stories the last-modified date replaces the region title, so dateFormatter must
        // already be set by bindSnippet. The region and separator are made visible only when a
        // category label was written; otherwise their visibility is left as is.
        if (regionTextView != null) {
            String regionName = null;
            RelatedRegion region = snippet.getPrimaryRegion();
            if (region != null) {
                regionName = region.getTitle();
            }
            // Show date for stories
            if (snippet.getType() == OoiType.STORY) {
                // For a story the formatted last-modified date overrides the region title even
                // when a region exists. The meta and timestamp objects must therefore be non-null
                // for stories.
                regionName = dateFormatter.parseDate(snippet.getMeta().getTimestamp().getLastModifiedAt()).formatDefault();
            }
            // A missing region name hides both the region and the separator, whatever the category
            // result was.
            if (regionName != null) {
                regionTextView.setText(regionName);
                if (hasContent) {
                    regionTextView.setVisibility(View.VISIBLE);
                    if (separatorTextView != null) {
                        separatorTextView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                regionTextView.setVisibility(View.GONE);
                if (separatorTextView != null) {
                    separatorTextView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Visibility follows the boolean that TextViewHelper returns after setting the HTML text, and
     * a null view makes the call a no-op.
     */
    public void setTextOrHide(TextView textView, String text) {
        if (textView == null) {
            return;
        }

        if (TextViewHelper.setHtmlTextWithLinks(textView, text, false)) {
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    public void setPriceText(@NonNull TextView priceView, @Nullable PriceInfo priceInfo) {
        // The view is hidden when there is no price info or it has no price text. Otherwise the
        // price text is inserted as value and unit into the "from price" template.
        if (priceInfo == null || priceInfo.getPriceText() == null) {
            priceView.setVisibility(View.GONE);
        } else {
            priceView.setVisibility(View.VISIBLE);

            priceView.setText(createFormatter(R.string.snippet_from_price)
                    .withValueAndUnit(priceInfo.getPriceText())
                    .getText());
        }
    }

    @Override
    public void handle(final ChallengeSnippet snippet) {
        // Nothing to do
    }

    @Override
    public void handle(final CommentSnippet snippet) {
        // Nothing to do
    }

    @Override
    public void handle(final CustomPageSnippet snippet) {
        // Nothing to do
    }

    @Override
    public void handle(final DocumentSnippet snippet) {
        // Nothing to do
    }

    @Override
    public void handle(final FacilitySnippet snippet) {
        // Nothing to do
    }

    @Override
    public void handle(final GuideSnippet snippet) {
        // Nothing to do
    }

    @Override
    public void handle(final ImageSnippet snippet) {
        // Nothing to do
    }

    @Override
    public void handle(final KnowledgePageSnippet snippet) {
        // Nothing to do
    }

    @Override
    public void handle(final LandingPageSnippet snippet) {
        // Nothing to do
    }

    @Override
    public void handle(@NonNull final OoiSnippet ooiSnippet) {
        // Nothing to do
    }

    @Override
    public void handle(final SocialGroupSnippet snippet) {
        // Nothing to do
    }

    @Override
    public void handle(final TaskSnippet snippet) {
        // Nothing to do
    }

    @Override
    public void handle(final TeamActivitySnippet snippet) {
        // Nothing to do
    }

    /**
     * Like most typed handlers, this one shows the rating and then the distance. Subclasses that
     * call super get both before adding their own views.
     */
    @Override
    public void handle(final TourSnippet snippet) {
        showRating(snippet);
        showDistance(snippet);
    }

    @Override
    public void handle(final TrackSnippet snippet) {
        showRating(snippet);
        showDistance(snippet);
    }

    @Override
    public void handle(final PoiSnippet snippet) {
        showRating(snippet);
        showDistance(snippet);
    }

    @Override
    public void handle(final WebcamSnippet snippet) {
        showRating(snippet);
        showDistance(snippet);
    }

    @Override
    public void handle(final GastronomySnippet snippet) {
        showRating(snippet);
        showDistance(snippet);
    }

    @Override
    public void handle(final RegionSnippet snippet) {
        // Regions, like accessibility reports, avalanche reports, offers and baskets, show only
        // the distance, so their rating view keeps its previous state.
        showDistance(snippet);
    }

    @Override
    public void handle(final AccessibilityReportSnippet snippet) {
        showDistance(snippet);
    }

    @Override
    public void handle(final AvalancheReportSnippet snippet) {
        showDistance(snippet);
    }

    @Override
    public void handle(final ConditionSnippet snippet) {
        showRating(snippet);
        showDistance(snippet);
    }

    @Override
    public void handle(final EventSnippet snippet) {
        showRating(snippet);
        showDistance(snippet);
    }

    @Override
    public void handle(final LodgingSnippet snippet) {
        showRating(snippet);
        showDistance(snippet);
    }

    @Override
    public void handle(final OfferSnippet snippet) {
        showDistance(snippet);
    }

    @Override
    public void handle(final StorySnippet snippet) {
        // Distance comes before rating here, but the two calls touch separate views, so the order
        // has no visible effect.
        showDistance(snippet);
        showRating(snippet);
    }

    @Override
    public void handle(final SkiResortSnippet snippet) {
        showRating(snippet);
        showDistance(snippet);
    }

    @Override
    public void handle(final LiteratureSnippet snippet) {
        showRating(snippet);
        showDistance(snippet);
    }

    @Override
    public void handle(final BasketSnippet snippet) {
        showDistance(snippet);
    }

    @Override
    public void handle(final HutSnippet snippet) {
        showRating(snippet);
        showDistance(snippet);
    }

    @Override
    public void handle(final UserSnippet snippet) {
        // PRO_PLUS is checked before PRO, so a user with both labels gets only the pro-plus icon.
        // The icon sits at the end of the title with 4 dp padding and is tinted with the title's
        // text colors. A user with neither label leaves the title's drawables unchanged.
        if (snippet.hasLabel(Label.PRO_PLUS)) {
            titleView.setCompoundDrawablePadding(DimensionUtils.dpToPixelSize(context, 4.0f));
            titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_pro_plus_16dp, 0);
            TextViewCompat.setCompoundDrawableTintList(titleView, titleView.getTextColors());
        } else if (snippet.hasLabel(Label.PRO)) {
            titleView.setCompoundDrawablePadding(DimensionUtils.dpToPixelSize(context, 4.0f));
            titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_pro_16dp, 0);
            TextViewCompat.setCompoundDrawableTintList(titleView, titleView.getTextColors());
        }
    }

    @Override
    public void handle(final OrganizationSnippet snippet) {
        if (snippet.hasLabel(Label.VERIFIED)) {
            titleView.setCompoundDrawablePadding(DimensionUtils.dpToPixelSize(context, 4.0f));
            titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_verified, 0);
            // The tint is cleared so the verified icon keeps its own colors instead of the
            // title's.
            TextViewCompat.setCompoundDrawableTintList(titleView, null);
        }
    }

    @Override
    public void handle(final MountainLiftSnippet snippet) {
        showRating(snippet);
        showDistance(snippet);
    }

    @Override
    public void handle(final CrossCountrySkiRunSnippet snippet) {
        showRating(snippet);
        showDistance(snippet);
    }

    @Override
    public void handle(final SkiRunSnippet snippet) {
        showRating(snippet);
        showDistance(snippet);
    }

    @Override
    public void handle(final SledgingTrackSnippet snippet) {
        showRating(snippet);
        showDistance(snippet);
    }

    @Override
    public void handle(final SnowShoeingTrackSnippet snippet) {
        showRating(snippet);
        showDistance(snippet);
    }

    @Override
    public void handle(final WinterHikingTrackSnippet snippet) {
        showRating(snippet);
        showDistance(snippet);
    }

    @Override
    public void handle(final ProductSnippet snippet) {
        showRating(snippet);
        showDistance(snippet);
    }

    /**
     * The snippet dispatches to the matching typed handle method. The layout listener is
     * registered once on the layout, so refreshLayout then runs on every layout change.
     */
    public void applySnippet(@NonNull OoiSnippet snippet) {
        // Double dispatch: the snippet calls back the handle overload for its own type on this
        // card.
        snippet.apply(this);

        // Removing before adding keeps exactly one registration when the same card is applied
        // again. Removing a listener that was never added has no effect.
        layout.removeOnLayoutChangeListener(layoutChangeListener);
        layout.addOnLayoutChangeListener(layoutChangeListener);
    }

    /**
     * @return true if the community info has a positive rating count
     */
    public boolean hasCommunityRating(@NonNull OoiSnippet snippet) {
        // Returns false when there is no community info or when the rating count is zero or below.
        return snippet.getCommunityInfo() != null && (snippet.getCommunityInfo().getRatingCount() > 0);
    }

    /**
     * Called whenever the snippet layout changes.<p>
     *
     * Hides views that are outside the snippet layout.
     */
    public void refreshLayout() {
        // Hide views that are out of bounds
        if (distanceView != null) {
            // Subclasses extend this method, calling super first and then hiding their own views
            // that spill outside the layout.
            ViewExtensionsKt.hideIfOutsideParent(distanceView, layout);
        }

        if (ratingView != null) {
            ViewExtensionsKt.hideIfOutsideParent(ratingView, layout);
        }
    }

    public String formatNumber(int number) {
        // Uses the device's default locale at the moment of the call, not one stored on the card.
        return NumberFormatter.groupedWhole().formatValue(Locale.getDefault(), number);
    }

    /**
     * Final so that subclasses change layout behavior by overriding refreshLayout rather than the
     * listener itself.
     */
    public final void onLayoutChange(View v, int left, int top, int right, int bottom,
                                     int oldLeft, int oldTop, int oldRight, int oldBottom) {
        refreshLayout();
    }

    /**
     * Hook for subclasses; the base card ignores the listener.
     */
    public void onUpdate(SnippetActionListener listener) {
        // EMPTY BY DEFAULT
    }

    public ResourceTextBuilder createFormatter(@StringRes int stringTemplateResource) {
        // Reads the context field, so it only works after bindSnippet has set it.
        return ResourceTextBuilder.createWithResource(context, stringTemplateResource);
    }

    /**
     * Has to be called before bindSnippet to affect the title, because the prefix is applied only
     * during binding.
     */
    public void setShowIdPrefix(boolean showIdPrefix) {
        this.showIdPrefix = showIdPrefix;
    }

    // ---------------------------------------------------------------------------------------------
    // VIEW TOOLS
    // ---------------------------------------------------------------------------------------------

    public final void showDistance(@NonNull OoiSnippet snippet) {
        // A layout without a distance view skips the location lookup entirely.
        if (distanceView == null) {
            return;
        }

        // Without a last known location the view still appears, showing the "not available"
        // abbreviation in the same template.
        Location loc = LocationUtils.getLastKnownLocation(context);
        if (loc != null) {
            // Measures from the snippet's point to the device location and formats the result with
            // the long-distance formatter set in bindSnippet.
            double distance = GeoUtils.distance(LocationExtensionsKt2.toLocation(snippet.getPoint()), loc);
            distanceView.setText(createFormatter(R.string.distance_from_here)
                    .withValue(distanceFormatter.formatLongDistance(distance))
                    .getText());
        } else {
            distanceView.setText(createFormatter(R.string.distance_from_here)
                    .withValueResource(R.string.abbreviation_not_available)
                    .getText());
        }
        // Whenever the view exists, it ends up visible on either branch.
        distanceView.setVisibility(View.VISIBLE);
    }

    public void onOfflineChanged(DownloadState state) {
        // EMPTY BY DEFAULT
    }

    public final void showRating(@NonNull OoiSnippet snippet) {
        if (ratingView == null) {
            return;
        }

        // hasCommunityRating has already confirmed that the community info is non-null and the
        // rating count is positive.
        if (hasCommunityRating(snippet)) {
            ratingView.setVisibility(View.VISIBLE);
            double rating = (snippet.getCommunityInfo() != null) ? snippet.getCommunityInfo().getRating() : 0;
            ratingView.setRating((float) rating);
            ratingVisible = true;
        } else {
            // Without a rating the view gets -1 and is hidden, but ratingVisible keeps whatever
            // value it had.
            ratingView.setRating(-1.0);
            ratingView.setVisibility(View.GONE);
        }
    }

    /**
     * Update the opened or closed state
     * <p>
     *
     * @param propertyView the view where the opened state is displayed. Only the text properties are
     *                     updated here, visibility is toggled
     * @param openState    the state to be displayed. If {@code null}, or {@link OpenState#UNKNOWN}, the
     *                     view is hidden.
     */
    public void showOpenState(@Nullable PropertyView propertyView, @Nullable OpenState openState) {
        // Uses the default opened label. showOpenStateLabel lets callers pass another one.
        showOpenStateLabel(propertyView, openState, R.string.openedState_opened);
    }

    /**
     * Update the opened or closed state
     * <p>
     *
     * @param propertyView      the view where the opened state is displayed. Only the text properties are
     *                          updated here, visibility is toggled
     * @param openState         the state to be displayed. If {@code null}, or {@link OpenState#UNKNOWN}, the
     *                          view is hidden.
     * @param openedResourceRes the resource to show in case the {@link OpenState} is {@link
     *                          OpenState#OPENED}
     */
    public void showOpenStateLabel(@Nullable PropertyView propertyView, @Nullable OpenState openState, @StringRes int openedResourceRes) {
        if (propertyView == null) {
            return;
        }

        // A null or UNKNOWN state hides the view and leaves its text untouched.
        if (openState == null || openState == OpenState.UNKNOWN) {
            setVisibilityIfChanged(propertyView, View.GONE);
            return;
        }

        setVisibilityIfChanged(propertyView, View.VISIBLE);

        // Each listed state gets a gray label with a colored dot. Any state without a case here
        // leaves the view visible with its previous text.
        switch (openState) {
            case OPENED:
                propertyView.showGrayResourceWithDot(openedResourceRes, ContextCompat.getColor(context, R.color.oa_open_state_opened), true);
                break;
            case CLOSED:
                propertyView.showGrayResourceWithDot(R.string.openedState_closed, ContextCompat.getColor(context, R.color.oa_open_state_closed), true);
                break;
            case PARTLY_OPENED:
                propertyView.showGrayResourceWithDot(R.string.partly_open, ContextCompat.getColor(context, R.color.oa_open_state_partly), true);
                break;
        }
    }

    /**
     * Set the visibility parameter to the {@code view} if it is different from the current state.
     * Null-safe.
     */
    public void setVisibilityIfChanged(View view, int visibility) {
        // Skips the call when nothing would change and ignores a null view.
        if (view != null && view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }
}
